/*
 * Shows a borderless, transparent, non-modal, unresizable progress dialog for an autopilot batch
 * and keeps it positioned relative to the main window. Its content is a lazily loaded progress
 * component whose stop button asks the batch to stop. showDialog registers this dialog in a weakly
 * held static slot along with the owner stage's position, and hideDialog clears the slot.
 * setStagePosition uses the slot to shift the dialog by however far the stage moved.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilotBatch;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class NLFXAutopilotBatchDialogStub extends Dialog<ButtonType> {

    /**
     * Held weakly so this static field alone does not keep a shown dialog reachable. It is read
     * and written only through the two synchronized methods below.
     */
    private static WeakReference<NLFXAutopilotBatchDialogStub> shownDialogStub = null;

    private static synchronized NLFXAutopilotBatchDialogStub getShownDialogStub() {
        return shownDialogStub == null ? null : shownDialogStub.get();
    }

    /**
     * A non-null dialog records the stage's left edge, top and width as the baseline for
     * setStagePosition, and null clears the slot. Registering while the slot is set only prints a
     * warning and replaces it, even if the old referent was already collected.
     */
    private static synchronized void setShownDialogStub(NLFXAutopilotBatchDialogStub dialogStub, Stage stage) {
        if (dialogStub != null) {
            if (stage != null) {
                dialogStub.stageX = stage.getX();
                dialogStub.stageY = stage.getY();
                dialogStub.stageW = stage.getWidth();
            }

            if (shownDialogStub != null) {
                System.err.println("shownDialogStub has already been shown.");
            }

            shownDialogStub = new WeakReference<NLFXAutopilotBatchDialogStub>(dialogStub);

        } else {
            shownDialogStub = null;
        }
    }

    public static void setStagePosition(double stageX, double stageY, double stageW) {
        NLFXAutopilotBatchDialogStub dialogStub = NLFXAutopilotBatchDialogStub.getShownDialogStub();
        if (dialogStub != null) {
            // Tracks the stage's top-center point. For example, an old stage at x=100 with width
            // 800 and a new one at x=150 with width 800 give centers 500 and 550, so dx=50. If y
            // moves from 40 to 60, dy=20, and the dialog moves by (50, 20).
            double x1 = dialogStub.stageX + dialogStub.stageW * 0.5;
            double x2 = stageX + stageW * 0.5;
            double y1 = dialogStub.stageY;
            double y2 = stageY;

            double dx = x2 - x1;
            double dy = y2 - y1;

            dialogStub.stageX = stageX;
            dialogStub.stageY = stageY;
            dialogStub.stageW = stageW;

            double x = dialogStub.getX();
            double y = dialogStub.getY();
            dialogStub.setX(x + dx);
            dialogStub.setY(y + dy);
        }
    }

    private NLFXAutopilotBatch batch;

    private NLFXMainController controller;

    private NLFXAutopilotBatchProgress batchProgress;

    private double stageX;
    private double stageY;
    private double stageW;

    protected NLFXAutopilotBatchDialogStub(NLFXAutopilotBatch batch, NLFXMainController controller) {
        super();

        if (batch == null) {
            throw new IllegalArgumentException("batch is null.");
        }

        this.batch = batch;
        this.controller = controller;

        this.batchProgress = null;

        this.stageX = 0.0;
        this.stageY = 0.0;
        this.stageW = 0.0;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.initStyle(StageStyle.TRANSPARENT);
        this.initModality(Modality.NONE);

        dialogPane.getButtonTypes().clear();

        dialogPane.setStyle("-fx-background-color: transparent");

        // Clearing the scene fill as well as the pane background leaves nothing painted behind the
        // content on the transparent stage. The scene may not exist yet, so it is checked for
        // null.
        Scene dialogScene = dialogPane.getScene();
        if (dialogScene != null) {
            dialogScene.setFill(null);
        }

        Group baseGroup = new Group();

        NLFXAutopilotBatchProgress batchProgress = this.getBatchProgress();

        Node node = batchProgress == null ? null : batchProgress.getNode();
        if (node != null) {
            baseGroup.getChildren().add(node);
        }

        dialogPane.setContent(baseGroup);
    }

    protected void showDialog() {
        DialogPane dialogPane = this.getDialogPane();
        // Removes any CLOSE button a previous hideDialog added, so a dialog shown again has no
        // buttons.
        dialogPane.getButtonTypes().clear();

        this.show();

        NLFXAutopilotBatchDialogStub.setShownDialogStub(this, this.controller == null ? null : this.controller.getStage());
    }

    protected void hideDialog() {
        DialogPane dialogPane = this.getDialogPane();
        // A JavaFX dialog does not close on request while its pane has no cancel-type button, so
        // CLOSE is added before hiding.
        dialogPane.getButtonTypes().add(ButtonType.CLOSE);

        this.hide();

        NLFXAutopilotBatchDialogStub.setShownDialogStub(null, null);
    }

    protected void setText(String text) {
        NLFXAutopilotBatchProgress batchProgress = this.getBatchProgress();

        if (batchProgress != null) {
            batchProgress.setText(text);
        }
    }

    private NLFXAutopilotBatchProgress getBatchProgress() {
        if (this.batchProgress == null) {
            // A load failure is printed and leaves the field null, so the next call tries again.
            try {
                this.batchProgress = new NLFXAutopilotBatchProgress();
            } catch (IOException e) {
                e.printStackTrace();
                this.batchProgress = null;
            }

            if (this.batchProgress != null) {
                this.batchProgress.setOnStopButtonPressed(event -> {
                    this.batch.stopBatchByUser();
                });
            }
        }
        return this.batchProgress;
    }
}
