/*
 * Shows a modal error alert carrying a message taken from the script, and reports failure to the
 * autopilot. The factory accepts only a message that is not blank after trimming. The single
 * queued operation logs the message, blocks until the user dismisses the alert, and then returns
 * false.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;

import java.util.List;

import javafx.scene.control.Alert;

public final class NLFXAutopilotEventError extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_error";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            if (params == null || params.length < 1) {
                return null;
            }

            String message = parser.parseString(params[0]);
            // Trimming comes first, so a message made only of spaces counts as empty and gives no
            // event.
            message = message == null ? null : message.trim();

            if (message == null) {
                return null;
            }

            if (message.isEmpty()) {
                return null;
            }

            return new NLFXAutopilotEventError(message);
        });
    }

    private String message;

    private NLFXAutopilotEventError(String message) {
        super();
        this.message = message;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // The project controller passed in is never used by this event.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {

        System.out.println("[Autopilot] " + FUNCTION_NAME + " " + this.message);

        // The alert takes its style sheets and owner from NLFXMain, and showAndWait holds this
        // step until the dialog is closed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(this.message);
        alert.setContentText("Error has occurred in running Autopilot.");
        alert.showAndWait();

        // The result is false on every path, so running this event always reports failure.
        return false;
    }

    public String toString() {
        return "Error in running Autopilot.";
    }
}
