/*
 * Parses an autopilot call that empties the modeler's cell and runs it as one operation. The
 * factory ignores any parameters. The operation brings up the project and modeler, then works
 * directly on the driver's viewer and cell instead of going through a driver command. It removes
 * the atoms first, then each cell property named in CellProperty.KEYS.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.atoms.viewer.AtomsViewer;

import java.util.List;

public final class NLFXAutopilotEventDeleteAllAtoms extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_delete_all_atoms";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        // Because parameters are not read, this call never fails to parse.
        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            return new NLFXAutopilotEventDeleteAllAtoms();
        });
    }

    private NLFXAutopilotEventDeleteAllAtoms() {
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

        autopilotOperations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME)
                .toString());

        boolean done = true;
        done = done && super.showProject(projectController);
        done = done && super.showModeler(projectController);
        if (!done) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = super.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
        // The viewer must exist even for a cell that is already empty, because the removal path
        // below stores the cell through it.
        if (atomsViewer == null) {
            return false;
        }

        Cell cell = modelerDriver.getCell();
        if (cell == null) {
            return false;
        }

        // The viewer's storeCell is called only when there are atoms to remove, so an already
        // empty cell leads to no store. The property removal below runs in both cases.
        if (cell.numAtoms() > 0) {
            atomsViewer.storeCell();
            cell.removeAllAtoms();
        }

        for (String key : CellProperty.KEYS) {
            // Null or empty keys are skipped, so only real property names reach removeProperty.
            if (key != null && !key.isEmpty()) {
                cell.removeProperty(key);
            }
        }

        // Once the driver, viewer and cell exist, the operation reports success whatever was
        // removed.
        return true;
    }

    @Override
    public String toString() {
        return "Delete All Atoms.";
    }
}
