/*
 * Wraps the input-field controller as an app component loaded from its FXML file. It forwards
 * handler registration, command reading and end-of-send notices to that controller. Each
 * forwarding method does nothing, or returns null for the command, while the inherited controller
 * reference is null.
 */
package jalvazo.app.autopilot.ui.inputfield;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.project.NLFXProjectController;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class NLFXAutopilotInputField extends NLFXAppComponent<NLFXAutopilotInputFieldController> {

    public NLFXAutopilotInputField(NLFXProjectController projectController) throws IOException {
        // The controller gets the project controller so that starting and ending a send can
        // isolate and then release the current project.
        super("NLFXAutopilotInputField.fxml", new NLFXAutopilotInputFieldController(projectController));
    }

    public void setOnSendButtonPressed(EventHandler<ActionEvent> sendButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnSendButtonPressed(sendButtonPressed);
        }
    }

    public void setOnStopButtonPressed(EventHandler<ActionEvent> stopButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnStopButtonPressed(stopButtonPressed);
        }
    }

    public void setOnCloseButtonPressed(EventHandler<ActionEvent> closeButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnCloseButtonPressed(closeButtonPressed);
        }
    }

    public String getInputCommand() {
        return this.controller == null ? null : this.controller.getInputCommand();
    }

    public void onEndingToSend(boolean error, String errorMessage) {
        if (this.controller != null) {
            this.controller.onEndingToSend(error, errorMessage);
        }
    }
}
