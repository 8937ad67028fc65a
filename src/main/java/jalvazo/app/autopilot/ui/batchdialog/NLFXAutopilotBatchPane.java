/*
 * Wraps the batch pane loaded from NLFXAutopilotBatchPane.fxml and forwards each call to its
 * controller, which holds the event table, the run and cancel buttons and the auto-mode radios.
 * Every method tolerates a missing controller: setters do nothing, numEvents returns 0 and
 * isIncludingErrorEvent returns false.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class NLFXAutopilotBatchPane extends NLFXAppComponent<NLFXAutopilotBatchPaneController> {

    protected NLFXAutopilotBatchPane() throws IOException {
        // Throws IOException when the FXML cannot be loaded, so no pane is created.
        super("NLFXAutopilotBatchPane.fxml", new NLFXAutopilotBatchPaneController());
    }

    protected void setOnRunButtonPressed(EventHandler<ActionEvent> runButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnRunButtonPressed(runButtonPressed);
        }
    }

    protected void setOnCancelButtonPressed(EventHandler<ActionEvent> cancelButtonPressed) {
        if (this.controller != null) {
            this.controller.setOnCancelButtonPressed(cancelButtonPressed);
        }
    }

    protected void addEvent(NLFXAutopilotEvent event) {
        if (this.controller != null) {
            this.controller.addEvent(event);
        }
    }

    protected int numEvents() {
        return this.controller == null ? 0 : this.controller.numEvents();
    }

    protected boolean isIncludingErrorEvent() {
        return this.controller == null ? false : this.controller.isIncludingErrorEvent();
    }
}
