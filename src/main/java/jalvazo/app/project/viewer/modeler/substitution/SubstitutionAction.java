/*
 * Plugs the element substitution into the shared modeler-extension flow. The base class calls the
 * factories here for the icon, a SubstitutionModeler on the cell and its editor, and uses
 * finishedMessage when the work is ended. No extra pane is added to the viewer.
 */
package jalvazo.app.project.viewer.modeler.substitution;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.substitution.NLFXSubstitutionEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the element substitution editor on the modeler's cell (substitutionButton).
 */
public class SubstitutionAction extends ModelerExtAction<SubstitutionModeler, NLFXSubstitutionEditor> {

    public SubstitutionAction(Cell cell, NLFXProjectController projectController) {
        super(cell, projectController);
    }

    @Override
    protected Node getViewerPane(AtomsViewer atomsViewer) {
        return null;
    }

    @Override
    protected NLFXModelerIcon createModelerIcon() {
        return new NLFXModelerIcon("Element", "Substitution");
    }

    @Override
    protected SubstitutionModeler createModeler(Cell cell) {
        return new SubstitutionModeler(cell);
    }

    @Override
    protected NLFXSubstitutionEditor createEditor(NLFXProjectController projectController, SubstitutionModeler modeler) {
        try {
            // A load failure of the editor is printed, and null is given in place of an editor.
            return new NLFXSubstitutionEditor(projectController, modeler);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish the element substitution ?";
    }
}
