/*
 * Connects the batch's worker thread with the FX thread. The batch calls offerEvent while it is
 * built, then onStartingBatch, which blocks until the FX thread has shown the list and the user
 * has decided. After that it calls onStartingEvent and onEndingEvent for each event and
 * onEndingBatch at the end. Those callbacks hand their UI work to runOnFXThread, so they can be
 * called from any thread. startStubMode and endStubMode swap between the main dialog and the stub
 * and move the main window's listeners with them.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.BatchEndingStatus;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.NLFXAutopilotBatch;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventError;
import jalvazo.com.fx.FXThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

/**
 * The dialog of a batch. Before the batch runs it lists the events with Run and Cancel and the
 * choice of full- or semi-auto; a directly runnable Autopilot skips the list unless an event is an
 * error. While the batch runs it shows the progress with a stop button. When the batch hands the
 * window to the user (stub mode), the progress moves to the small stub dialog, which follows the
 * main window and leaves it usable.
 */
public final class NLFXAutopilotBatchDialog {

    /**
     * Its stopBatchByUser is called by the progress's stop button.
     */
    private NLFXAutopilotBatch batch;

    /**
     * May be null, and then the stub has no window to follow.
     */
    private NLFXMainController controller;

    /**
     * Offered events, kept until the list is built at the start.
     */
    private List<NLFXAutopilotEvent> events;

    /*--- the rest is touched on the FX thread only ---*/

    private Dialog<ButtonType> dialog;

    private NLFXAutopilotBatchProgress batchProgress;

    private NLFXAutopilotBatchDialogStub dialogStub;

    private InvalidationListener stageListener;

    /**
     * Number of rows in the list, used as the denominator of the progress fraction.
     */
    private int numEvents;

    /**
     * Last started event, read by the error alert when the batch ends.
     */
    private NLFXAutopilotEvent currentEvent;

    public NLFXAutopilotBatchDialog(NLFXAutopilotBatch batch, NLFXMainController controller) {
        if (batch == null) {
            throw new IllegalArgumentException("batch is null.");
        }

        this.batch = batch;
        this.controller = controller;
        this.events = new ArrayList<>();
        this.dialog = null;
        this.batchProgress = null;
        this.dialogStub = null;
        this.stageListener = null;
        this.numEvents = 0;
        this.currentEvent = null;
    }

    /**
     * Synchronized because the worker thread may offer events while startBatch copies them on the
     * FX thread.
     */
    public synchronized void offerEvent(NLFXAutopilotEvent event) {
        if (event == null) {
            return;
        }

        this.events.add(event);
    }

    /**
     * Called on the worker thread; waits for the user's Run (true) or Cancel (false).
     */
    public boolean onStartingBatch() {
        FXThread<Boolean> thread = new FXThread<>(() -> this.startBatch());
        // An exception thrown by startBatch, such as an IOException from the pane, is printed, and
        // a missing result counts as Cancel.
        if (thread.getThrown() != null) {
            thread.getThrown().printStackTrace();
        }

        Boolean started = thread.getResult();
        return started != null && started.booleanValue();
    }

    private boolean startBatch() throws IOException {
        NLFXAutopilotBatchPane batchPane = new NLFXAutopilotBatchPane();
        synchronized (this) {
            for (NLFXAutopilotEvent event : this.events) {
                batchPane.addEvent(event);
            }
        }
        this.numEvents = batchPane.numEvents();

        this.batchProgress = new NLFXAutopilotBatchProgress();
        // Wired before anything is shown, so a stop works as soon as the progress appears.
        this.batchProgress.setOnStopButtonPressed(event -> this.batch.stopBatchByUser());

        this.dialog = new Dialog<>();
        this.dialog.setTitle("Autopilot");
        NLFXMain.initializeStyleSheets(this.dialog);
        NLFXMain.initializeDialogOwner(this.dialog);

        // The list is shown when direct running is off, and whenever an event is an error, so a
        // batch holding a bad statement never starts without the user seeing it.
        if (!NLFXAutopilot.getInstance().isDirectlyRunnable() || batchPane.isIncludingErrorEvent()) {
            // Setting the result closes the dialog.
            batchPane.setOnRunButtonPressed(event -> this.dialog.setResult(ButtonType.OK));
            batchPane.setOnCancelButtonPressed(event -> this.dialog.setResult(ButtonType.CANCEL));
            this.dialog.getDialogPane().setContent(batchPane.getNode());

            Optional<ButtonType> optButtonType = this.dialog.showAndWait();
            // Any result but OK, including an empty one, cancels, and the batch does not run.
            if (optButtonType == null || optButtonType.isEmpty() || optButtonType.get() != ButtonType.OK) {
                System.out.println("[Autopilot] the batch is cancelled.");
                return false;
            }

            // Without a result the progress cannot be closed by the title bar.
            this.dialog.setResult(null);
        }

        // The same dialog is reused, with its content switched from the list to the progress.
        this.dialog.getDialogPane().setContent(this.batchProgress.getNode());
        this.showDialog();
        return true;
    }

    public void onStartingEvent(NLFXAutopilotEvent event) {
        // The text is built on the calling thread and captured, so the progress and the stub show
        // the same text.
        String text = event == null ? null : event.toString();
        System.out.println("[Autopilot] " + text);

        runOnFXThread(() -> {
            // Set on the FX thread, where onEndingBatch also reads it, so no lock is needed.
            this.currentEvent = event;
            if (this.batchProgress != null) {
                this.batchProgress.setText(text);
            }
            if (this.dialogStub != null) {
                this.dialogStub.setText(text);
            }
        });
    }

    /**
     * index counts the events done from zero.
     */
    public void onEndingEvent(int index) {
        runOnFXThread(() -> {
            if (this.batchProgress != null) {
                // Events done over the total; for example, with 4 events, index 2 gives (2 + 1) /
                // 4 = 0.75. Math.max keeps the divisor at 1 when the list had no events.
                this.batchProgress.setProgress((index + 1.0) / Math.max(1, this.numEvents));
            }
        });
    }

    /**
     * Null status: the batch was stopped and its status given already. An error names the event
     * that failed, unless it is the error event, which has shown its own alert.
     */
    public void onEndingBatch(BatchEndingStatus endingStatus) {
        if (endingStatus != null) {
            System.out.println("[Autopilot] the batch has ended: " + endingStatus);
        }

        runOnFXThread(() -> {
            // The stub is hidden and its listeners removed before the dialog is hidden, so nothing
            // stays shown, whichever mode the batch ended in.
            this.hideStub();
            this.hideDialog();

            // Only an error status with a known event raises this alert; any other status,
            // including null, just closes the windows.
            if (endingStatus == BatchEndingStatus.ERRROR && this.currentEvent != null
                    && !(this.currentEvent instanceof NLFXAutopilotEventError)) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText(this.currentEvent.toString());
                alert.setContentText("Error has occurred in running Autopilot at this operation.");
                // show rather than showAndWait, so the runnable returns at once.
                alert.show();
            }
        });
    }

    public void startStubMode() {
        // Does nothing before startBatch has built the dialog.
        if (this.dialog == null) {
            return;
        }

        this.hideDialog();

        if (this.dialogStub == null) {
            // Created once and reused on later entries to stub mode.
            this.dialogStub = new NLFXAutopilotBatchDialogStub(this.batch, this.controller);
        }
        // Carries over the current event's text, since onStartingEvent updates the stub only for
        // events that start after it exists.
        this.dialogStub.setText(this.batchProgress == null ? null : this.batchProgress.getText());
        this.dialogStub.showDialog();

        Stage stage = this.controller == null ? null : this.controller.getStage();
        // Added only when no listener is held, so repeated entries do not stack listeners;
        // hideStub removes it and clears the field.
        if (stage != null && this.stageListener == null) {
            // A move or a width change of the main window repositions the stub, while a change of
            // height does not.
            this.stageListener = o -> NLFXAutopilotBatchDialogStub.setStagePosition(stage.getX(), stage.getY(), stage.getWidth());
            stage.xProperty().addListener(this.stageListener);
            stage.yProperty().addListener(this.stageListener);
            stage.widthProperty().addListener(this.stageListener);
        }
    }

    public void endStubMode() {
        if (this.dialogStub == null) {
            return;
        }

        this.hideStub();
        // showDialog removes the CLOSE button that hideDialog added, so the restored progress
        // again offers no close button.
        this.showDialog();
    }

    private void hideStub() {
        Stage stage = this.controller == null ? null : this.controller.getStage();
        if (stage != null && this.stageListener != null) {
            stage.xProperty().removeListener(this.stageListener);
            stage.yProperty().removeListener(this.stageListener);
            stage.widthProperty().removeListener(this.stageListener);
        }
        // Cleared even without a stage, so the next stub mode adds a fresh listener.
        this.stageListener = null;

        if (this.dialogStub != null && this.dialogStub.isShowing()) {
            this.dialogStub.hideDialog();
        }
    }

    private void showDialog() {
        if (this.dialog == null) {
            return;
        }

        // Removes the CLOSE that hideDialog may have added, so the progress shows no button but
        // the stop button in its content.
        this.dialog.getDialogPane().getButtonTypes().clear();
        this.dialog.show();
        this.batchProgress.killFocus();
    }

    /**
     * A dialog without a closing button type does not close, so CLOSE is added first.
     */
    private void hideDialog() {
        if (this.dialog == null || !this.dialog.isShowing()) {
            return;
        }

        this.dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        this.dialog.hide();
    }

    private static void runOnFXThread(Runnable runnable) {
        // On the FX thread the work runs at once, before the caller continues; from any other
        // thread it is queued in order of the calls.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
