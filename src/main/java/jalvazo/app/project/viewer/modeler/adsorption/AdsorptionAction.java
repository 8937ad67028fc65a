/*
 * Supplies the adsorption parts to ModelerExtAction: an AdsorptionModeler on the cell, its editor,
 * the overlay title "Molecular / Adsorption" and the question asked on finishing.
 */
package jalvazo.app.project.viewer.modeler.adsorption;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.adsorption.NLFXAdsorptionEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the molecular adsorption editor on the modeler's cell, a slab (adsorptionButton).
 */
public class AdsorptionAction extends ModelerExtAction<AdsorptionModeler, NLFXAdsorptionEditor> {

    public AdsorptionAction(Cell cell, NLFXProjectController projectController) {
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
        return new NLFXModelerIcon("Molecular", "Adsorption");
    }

    @Override
    protected AdsorptionModeler createModeler(Cell cell) {
        return new AdsorptionModeler(cell);
    }

    /**
     * If building the editor throws IOException, the trace is printed and null is returned instead
     * of an editor.
     */
    @Override
    protected NLFXAdsorptionEditor createEditor(NLFXProjectController projectController, AdsorptionModeler modeler) {
        try {
            return new NLFXAdsorptionEditor(projectController, modeler);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish the molecular adsorption ?";
    }
}
