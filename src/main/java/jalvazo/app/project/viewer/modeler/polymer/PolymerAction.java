/*
 * Shows the polymer viewer in place of the project's editor and viewer panes and, when the user
 * goes back out of that mode, asks whether to finish. showModeler builds the modeler, its silent
 * atoms viewer and the polymer viewer once. It then stores the project viewer's cell, moves to the
 * next app mode and registers finishModeling as the back handler. finishModeling reflects the
 * modeler's cell only when a chain was built, then, on the FX thread, either centres the project
 * viewer or gives it back its stored cell.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.atoms.AtomsAction;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.viewer.SilentMode;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Opens the polymer viewer on the modeler's cell (polymerButton) in the mode after the current
 * one; its controller is the viewer controller of that mode. The viewer '\u2190' writes a built
 * chain into the modeler's cell. The modeler and viewer are built on the first show and
 * initialized again on later shows.
 */
public final class PolymerAction {

    private Cell cell;

    private NLFXProjectController projectController;

    /**
     * Both stay null until the first showModeler, and polymerViewer also stays null when loading
     * the layout fails.
     */
    private PolymerModeler modeler;

    private NLFXPolymerViewer polymerViewer;

    public PolymerAction(Cell cell, NLFXProjectController projectController) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.cell = cell;
        this.projectController = projectController;

        this.modeler = null;
        this.polymerViewer = null;
    }

    public void showModeler() {
        if (this.polymerViewer == null) {
            this.initializePolymerViewer();
        } else {
            // Later shows only initialize the existing viewer's controller again; the modeler and
            // its atoms viewer are reused.
            this.polymerViewer.getController().initialize();
        }

        // A failed first build leaves nothing to show, and the app mode is not changed.
        if (this.polymerViewer == null) {
            return;
        }

        // The project viewer's cell comes back when '\u2190' reflects nothing.
        AtomsViewerInterface srcAtomsViewer = this.projectController.getAtomsViewer();
        if (srcAtomsViewer instanceof AtomsViewer) {
            ((AtomsViewer) srcAtomsViewer).storeCell();
        }

        AppMode appMode = this.projectController.getAppMode();
        // Without a current mode, or without a next one, MODELER_EXT is used.
        AppMode nextAppMode = appMode == null ? null : appMode.getNext();
        this.projectController.setAppMode(nextAppMode == null ? AppMode.MODELER_EXT : nextAppMode);
        // The handler is set on every show, so going back always finishes this action's modeler.
        this.projectController.setOnAppModeBacking(backingMode -> this.finishModeling());

        // Stacked panes are cleared and the editor pane is emptied, so only the polymer viewer
        // shows, with its controller as the viewer controller.
        this.projectController.clearStackedsOnViewerPane();
        this.projectController.setEditorPane(new Group(), false);
        this.projectController.setViewerPane(this.polymerViewer.getNode());
        this.projectController.setViewerController(this.polymerViewer.getController());
    }

    private void initializePolymerViewer() {
        this.modeler = new PolymerModeler(this.cell);

        AtomsViewer atomsViewer = new AtomsViewer(this.modeler.getCell(), AtomsAction.getAtomsViewerSize(), SilentMode.SILENT);
        this.modeler.setAtomsViewer(atomsViewer);
        // The silent viewer lives across shows and is deleted only when the project controller
        // detaches.
        this.projectController.offerOnDetached(controller -> atomsViewer.deleteSelf());

        // The design is set before the sequencer, which takes the viewer's design, is built.
        AtomsViewerInterface srcAtomsViewer = this.projectController.getAtomsViewer();
        if (srcAtomsViewer instanceof AtomsViewer) {
            atomsViewer.setDesign(((AtomsViewer) srcAtomsViewer).getDesign());
        }

        try {
            // On IOException the viewer stays null and showModeler returns without changing panes;
            // the modeler built above is kept.
            this.polymerViewer = new NLFXPolymerViewer(this.projectController, this.modeler, atomsViewer);
        } catch (IOException e) {
            this.polymerViewer = null;
            e.printStackTrace();
        }
    }

    /**
     * Asks to finish; on YES a built chain is written into the modeler's cell (else the project
     * viewer's stored cell comes back), and a manually running Autopilot batch goes on.
     * @return false when the user declines, to stay in the polymer viewer
     */
    private boolean finishModeling() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert, ButtonType.YES);
        alert.setHeaderText("Finish the polymer model ?");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        Optional<ButtonType> optButtonType = alert.showAndWait();
        // Closing the dialog without a choice counts as NO.
        if (optButtonType == null || !optButtonType.isPresent() || !ButtonType.YES.equals(optButtonType.get())) {
            return false;
        }

        // The flag is read before reflect() and captured for the deferred step below.
        boolean reflected = this.modeler.isToReflect();
        if (reflected) {
            this.modeler.reflect();
        }

        // Deferred on the FX thread, so it runs after the back handler has returned.
        Platform.runLater(() -> {
            AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();
            if (atomsViewer instanceof AtomsViewer) {
                if (reflected) {
                    ((AtomsViewer) atomsViewer).setCellToCenter();
                } else {
                    ((AtomsViewer) atomsViewer).restoreCell();
                }
            }
        });

        if (NLFXAutopilot.getInstance().isBatchRunningManually()) {
            NLFXAutopilot.getInstance().restartBatchManually(new NLFXAutopilotResult(true));
        }

        return true;
    }
}
