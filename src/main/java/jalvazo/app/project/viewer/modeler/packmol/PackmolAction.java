/*
 * Plugs the packing modeler and its editor into the modeler extension action. The base class,
 * given the cell and the project controller, calls these factory methods to build the modeler on
 * the cell, the editor on that modeler and the icon, and it uses finishedMessage as the finishing
 * question. No viewer pane of its own is supplied.
 */
package jalvazo.app.project.viewer.modeler.packmol;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.packmol.NLFXPackmolEditor;
import jalvazo.app.project.viewer.modeler.ModelerExtAction;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

import javafx.scene.Node;

/**
 * Opens the packing molecules editor on the modeler's cell (packmolButton).
 */
public class PackmolAction extends ModelerExtAction<PackmolModeler, NLFXPackmolEditor> {

    public PackmolAction(Cell cell, NLFXProjectController projectController) {
        super(cell, projectController);
    }

    @Override
    protected Node getViewerPane(AtomsViewer atomsViewer) {
        // No pane is returned, whatever atomsViewer is.
        return null;
    }

    @Override
    protected NLFXModelerIcon createModelerIcon() {
        return new NLFXModelerIcon("Packing", "Molecules");
    }

    @Override
    protected PackmolModeler createModeler(Cell cell) {
        return new PackmolModeler(cell);
    }

    @Override
    protected NLFXPackmolEditor createEditor(NLFXProjectController projectController, PackmolModeler modeler) {
        // When the editor's construction throws IOException, the trace is printed and null is
        // returned in place of an editor.
        try {
            return new NLFXPackmolEditor(projectController, modeler);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String finishedMessage() {
        return "Finish packing molecules ?";
    }
}
