/*
 * Supplies the hooks of ModelerExtAction for the interface model. It gives the stored design as
 * the source design, no viewer pane, an icon, an InterfaceModeler over the cell and the two stored
 * slabs, and an editor wrapping that modeler. createModeler reads lowerCell and upperCell when it
 * is called, so the setters must come before it.
 */
package jalvazo.app.project.viewer.modeler.interfacemodel;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.interfacemodel.NLFXInterfaceEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the interface editor on the lower and upper slabs (the build button of the dual-slabs
 * viewer); the interface is written into the cell (the modeler's) when finished.
 */
public class InterfaceAction extends ModelerExtAction<InterfaceModeler, NLFXInterfaceEditor> {

    /**
     * Null until setDesign; getSourceDesign hands it on as it is.
     */
    private Design design;

    private Cell lowerCell;

    private Cell upperCell;

    public InterfaceAction(Cell cell, NLFXProjectController projectController) {
        super(cell, projectController);

        this.design = null;
        this.lowerCell = null;
        this.upperCell = null;
    }

    public void setDesign(Design design) {
        this.design = design;
    }

    /**
     * The slabs are kept, not copied: the interface is built again from them on every show.
     */
    public void setLowerCell(Cell lowerCell) {
        this.lowerCell = lowerCell;
    }

    public void setUpperCell(Cell upperCell) {
        this.upperCell = upperCell;
    }

    @Override
    protected Design getSourceDesign() {
        return this.design;
    }

    @Override
    protected Node getViewerPane(AtomsViewer atomsViewer) {
        // No pane is supplied for the viewer.
        return null;
    }

    @Override
    protected NLFXModelerIcon createModelerIcon() {
        return new NLFXModelerIcon("Interface", "Model");
    }

    @Override
    protected InterfaceModeler createModeler(Cell cell) {
        // Null slabs are passed on; the modeler then builds no interface and falls back to its
        // base initialization.
        return new InterfaceModeler(cell, this.lowerCell, this.upperCell);
    }

    @Override
    protected NLFXInterfaceEditor createEditor(NLFXProjectController projectController, InterfaceModeler modeler) {
        try {
            return new NLFXInterfaceEditor(projectController, modeler);
        } catch (IOException e) {
            // A failed editor load is only printed, and null is returned in its place.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish the interface model ?";
    }
}
