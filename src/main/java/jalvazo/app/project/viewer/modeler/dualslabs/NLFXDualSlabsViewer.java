/*
 * Loads the dual-slabs FXML with a controller that is given the cell and two slab makers, titled
 * "Lower Slab" and "Upper Slab". Cell and design calls are passed straight on to that controller.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;

import java.io.IOException;

/**
 * The dual-slabs viewer: the lower (left) and upper (right) slab makers and the build button of
 * the interface between them.
 */
public class NLFXDualSlabsViewer extends NLFXAppComponent<NLFXDualSlabsViewerController> {

    public NLFXDualSlabsViewer(Cell cell, NLFXProjectController projectController) throws IOException {
        // Both makers are built before the controller receives them. An IOException from either
        // one propagates out of this constructor.
        super("NLFXDualSlabsViewer.fxml", new NLFXDualSlabsViewerController(cell, projectController,
                new NLFXSlabMaker(projectController, "Lower Slab"), new NLFXSlabMaker(projectController, "Upper Slab")));
    }

    protected void initializeCells(Cell leftCell, Cell rightCell) {
        this.controller.initializeCells(leftCell, rightCell);
    }

    protected void clearCells() {
        this.controller.clearCells();
    }

    protected void setDesign(Design design) {
        this.controller.setDesign(design);
    }
}
