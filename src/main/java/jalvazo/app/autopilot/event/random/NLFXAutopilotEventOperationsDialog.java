/*
 * Opens the viewer's operations dialog for the current project as one autopilot step. The factory
 * takes no arguments and ignores any parameters it is given. The single operation brings up the
 * project, requires the viewer to be an AtomsViewer, and opens the dialog. It returns false if any
 * of these steps fails.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;

import java.util.List;

public final class NLFXAutopilotEventOperationsDialog extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_operations_dialog";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // No parameter is checked or read, so even a null or empty array still creates an event.
        parser.putEventFactory(FUNCTION_NAME, params -> {
            return new NLFXAutopilotEventOperationsDialog();
        });
    }

    private NLFXAutopilotEventOperationsDialog() {
        super();
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        // The viewer is looked up only after the project has been shown, and if showing it fails
        // the step stops with false.
        if (!this.showProject(projectController)) {
            return false;
        }

        AtomsViewer atomsViewer = null;

        AtomsViewerInterface atomsViewerInterface = projectController.getAtomsViewer();
        if (atomsViewerInterface != null && atomsViewerInterface instanceof AtomsViewer)    {
            atomsViewer = (AtomsViewer) atomsViewerInterface;
        }

        // Success means only that the dialog was asked to open; what the user does in it does not
        // affect the result.
        if (atomsViewer != null) {
            atomsViewer.showOperationsDialog();
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return "Open `Operations for Viewer'.";
    }
}
