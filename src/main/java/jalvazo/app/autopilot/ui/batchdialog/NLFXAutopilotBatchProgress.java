/*
 * Wraps the progress view loaded from NLFXAutopilotBatchProgress.fxml and forwards text, progress,
 * stop-button and focus calls to its controller. With no controller, setters do nothing and
 * getText returns null. The constructor throws IOException when the FXML cannot be loaded.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXAppComponent;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class NLFXAutopilotBatchProgress extends NLFXAppComponent<NLFXAutopilotBatchProgressController> {

    protected NLFXAutopilotBatchProgress() throws IOException {
        super("NLFXAutopilotBatchProgress.fxml", new NLFXAutopilotBatchProgressController());
    }

    protected String getText() {
        return this.controller == null ? null : this.controller.getText();
    }

    protected void setText(String text) {
        if (this.controller != null) {
            this.controller.setText(text);
        }
    }

    protected void setProgress(double progress) {
        if (this.controller != null) {
            this.controller.setProgress(progress);
        }
    }

    protected void setOnStopButtonPressed(EventHandler<ActionEvent> stopButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnStopButtonPressed(stopButtonPressed);
        }
    }

    /**
     * Moves focus to the view's dummy button, which takes it away from the stop button and other
     * controls.
     */
    protected void killFocus() {
        if (this.controller != null) {
            this.controller.killFocus();
        }
    }
}
