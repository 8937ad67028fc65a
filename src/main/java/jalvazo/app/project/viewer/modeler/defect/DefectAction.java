/*
 * Supplies the lattice defect parts to ModelerExtAction: a DefectModeler on the cell, its editor,
 * the overlay title "Lattice / Defect" and the question asked on finishing.
 */
package jalvazo.app.project.viewer.modeler.defect;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.defect.NLFXDefectEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the lattice defect editor on the modeler's cell (defectButton).
 */
public class DefectAction extends ModelerExtAction<DefectModeler, NLFXDefectEditor> {

    public DefectAction(Cell cell, NLFXProjectController projectController) {
        super(cell, projectController);
    }

    /**
     * No pane of its own is given for the viewer.
     */
    @Override
    protected Node getViewerPane(AtomsViewer atomsViewer) {
        return null;
    }

    @Override
    protected NLFXModelerIcon createModelerIcon() {
        return new NLFXModelerIcon("Lattice", "Defect");
    }

    @Override
    protected DefectModeler createModeler(Cell cell) {
        return new DefectModeler(cell);
    }

    /**
     * If building the editor throws IOException, the trace is printed and null is returned instead
     * of an editor.
     */
    @Override
    protected NLFXDefectEditor createEditor(NLFXProjectController projectController, DefectModeler modeler) {
        try {
            return new NLFXDefectEditor(projectController, modeler);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish the lattice defect ?";
    }
}
