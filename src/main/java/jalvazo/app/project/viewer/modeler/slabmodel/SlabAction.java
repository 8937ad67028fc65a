/*
 * Plugs the slab modeler into the shared modeler-extension flow. The base class calls the factory
 * methods below to make the icon, a SlabModeler on the cell and its editor, and uses
 * finishedMessage when the modeling is ended. The Miller indices are fixed at construction and
 * given unchanged to each modeler made.
 */
package jalvazo.app.project.viewer.modeler.slabmodel;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.slabmodel.NLFXSlabEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the slab editor on a cell (slabButton, with the Miller indices of the modeler's fields).
 */
public class SlabAction extends ModelerExtAction<SlabModeler, NLFXSlabEditor> {

    /**
     * The array reference is passed as is to every SlabModeler, so later changes to its elements
     * show there too.
     */
    private int[] miller;

    public SlabAction(Cell cell, NLFXProjectController projectController, int[] miller) {
        super(cell, projectController);

        this.miller = miller;
    }

    @Override
    protected Node getViewerPane(AtomsViewer atomsViewer) {
        // No extra pane is placed in the viewer for this modeler.
        return null;
    }

    @Override
    protected NLFXModelerIcon createModelerIcon() {
        return new NLFXModelerIcon("Slab", "Model");
    }

    @Override
    protected SlabModeler createModeler(Cell cell) {
        return new SlabModeler(cell, this.miller);
    }

    @Override
    protected NLFXSlabEditor createEditor(NLFXProjectController projectController, SlabModeler modeler) {
        try {
            return new NLFXSlabEditor(projectController, modeler);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish the slab model ?";
    }
}
