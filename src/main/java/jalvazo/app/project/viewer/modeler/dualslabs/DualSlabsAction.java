/*
 * Switches the project viewer into a two-slab modeling mode built around one cell. showDualSlabs
 * first checks that the cell is not flagged as a molecule, then shows a notice. Unless the
 * autopilot is running a batch, it pauses briefly. It then builds the NLFXDualSlabsViewer on the
 * first call, refreshes it on later calls, and registers the viewer's controller with the project
 * controller. Each refresh stores the source viewer's cell and a CIF snapshot, advances the app
 * mode, and installs a back handler. That handler asks for confirmation, clears the slab cells,
 * and queues restoreCell only when the cell's CIF text is still equal to the snapshot.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.writer.AtomsWriter;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public final class DualSlabsAction {

    /**
     * Milliseconds that showDualSlabs waits on this object after opening the initial notice; the
     * wait is skipped during automatic batch runs.
     */
    private static final long INITIAL_SLEEPING = 500L;

    private Cell cell;
    private NLFXProjectController projectController;
    /**
     * Stays null until the first successful construction; if the constructor throws IOException it
     * stays null, so the next showDualSlabs call tries to build it again.
     */
    private NLFXDualSlabsViewer dualSlabsViewer;

    /**
     * CIF text of the cell taken on each refresh; the back handler compares the current CIF text
     * against it to decide whether restoreCell is queued.
     */
    private String storedText;

    /**
     * Both arguments are required, and a null for either throws IllegalArgumentException; the
     * viewer and the snapshot are filled in later by showDualSlabs.
     */
    public DualSlabsAction(Cell cell, NLFXProjectController projectController) {
        super();

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.cell = cell;
        this.projectController = projectController;

        this.dualSlabsViewer = null;
        this.storedText = null;
    }

    public void showDualSlabs() {
        // Returns before any dialog, mode change or pane change when the cell is a molecule and
        // the user declines, or when a batch is running.
        if (!this.checkNotMolecule()) {
            return;
        }

        this.showInitialDialog();

        if (!NLFXAutopilot.getInstance().isBatchRunningAutomatically()) {
            // wait needs this object's monitor, hence the synchronized block; it returns after
            // INITIAL_SLEEPING ms unless notified or interrupted, and an interruption is only
            // printed before the flow continues.
            synchronized (this) {
                try {
                    this.wait(INITIAL_SLEEPING);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The viewer is built once and reused, so a repeated call only refreshes the existing
        // instance.
        if (this.dualSlabsViewer == null) {
            this.initializeDualSlabsViewer();
        } else {
            this.updateDualSlabsViewer();
        }

        if (this.dualSlabsViewer != null) {
            NLFXDualSlabsViewerController viewerController = this.dualSlabsViewer.getController();
            if (viewerController != null) {
                this.projectController.setViewerController(viewerController);
            }
        }
    }

    /**
     * Even when construction fails, updateDualSlabsViewer still runs, so the mode switch and back
     * handler happen while the viewer-specific steps are skipped.
     */
    private void initializeDualSlabsViewer() {
        if (this.dualSlabsViewer == null) {
            try {
                this.dualSlabsViewer = new NLFXDualSlabsViewer(this.cell, this.projectController);
            } catch (IOException e) {
                this.dualSlabsViewer = null;
                e.printStackTrace();
            }
        }

        this.updateDualSlabsViewer();
    }

    private void updateDualSlabsViewer() {
        AtomsViewer srcAtomsViewer = null;
        AtomsViewerInterface srcAtomsViewerInterface = this.projectController.getAtomsViewer();
        // Only a concrete AtomsViewer offers storeCell, restoreCell and getDesign, so any other
        // implementation is treated as no source viewer.
        if (srcAtomsViewerInterface != null && srcAtomsViewerInterface instanceof AtomsViewer) {
            srcAtomsViewer = (AtomsViewer) srcAtomsViewerInterface;
        } else {
            srcAtomsViewer = null;
        }

        if (srcAtomsViewer != null) {
            srcAtomsViewer.storeCell();
        }
        // Taken after storeCell, so the snapshot describes the cell at the moment the source state
        // was stored.
        this.storedText = AtomsWriter.toCIF(this.cell);

        AppMode appMode = this.projectController.getAppMode();

        // The next mode is getNext of the current mode, or MODELER_EXT when either the mode or
        // getNext is null.
        AppMode nextAppMode = appMode == null ? null : appMode.getNext();
        if (nextAppMode == null) {
            nextAppMode = AppMode.MODELER_EXT;
        }

        this.projectController.setAppMode(nextAppMode);

        // Returning false keeps the dual-slab mode. On confirmation the slab cells are cleared,
        // and, unless an interface has been finished into the cell, the restore is queued with
        // runLater, so it runs after this handler has returned true.
        this.projectController.setOnAppModeBacking(currentAppMode -> {
            boolean status = this.showStopDialog();
            if (!status) {
                return false;
            }

            if (this.dualSlabsViewer != null) {
                this.dualSlabsViewer.clearCells();
            }

            if (!AtomsWriter.toCIF(this.cell).equals(this.storedText)) {
                return true;
            }

            Platform.runLater(() -> {
                AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();
                if (atomsViewer != null && atomsViewer instanceof AtomsViewer) {
                    ((AtomsViewer) atomsViewer).restoreCell();
                }
            });

            return true;
        });

        // Empties the stacked viewer content and replaces the editor pane with an empty Group
        // before the dual-slab node takes the viewer pane.
        this.projectController.clearStackedsOnViewerPane();
        this.projectController.setEditorPane(new Group(), false);

        if (this.dualSlabsViewer != null) {
            Design srcDesign = srcAtomsViewer == null ? null : srcAtomsViewer.getDesign();
            if (srcDesign != null) {
                this.dualSlabsViewer.setDesign(srcDesign);
            }

            // Loads the root cell into the left slab maker and nothing into the right one; because
            // the left cell is non-null, focus goes to the left maker.
            this.dualSlabsViewer.initializeCells(this.cell, null);

            Node dualSlabsNode = this.dualSlabsViewer.getNode();
            if (dualSlabsNode != null) {
                this.projectController.setViewerPane(dualSlabsNode);
            }
        }
    }

    /**
     * Returns true unless the cell has a "molecule" property set to true. In interactive runs a
     * warning asks whether to continue; only YES continues, while NO or a dismissed dialog returns
     * false. During automatic batch runs an error alert is shown without waiting, and false is
     * returned.
     */
    private boolean checkNotMolecule() {
        if (!this.cell.hasProperty("molecule")) {
            return true;
        }

        if (!this.cell.booleanProperty("molecule")) {
            return true;
        }

        if (!NLFXAutopilot.getInstance().isBatchRunningAutomatically()) {
            Alert alert = new Alert(AlertType.WARNING);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert, ButtonType.NO);
            alert.setHeaderText("This model may not be a crystal nor slab.");
            alert.setContentText("Do you continue modeling ?");
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> optButtonType = alert.showAndWait();

            if (optButtonType != null && optButtonType.isPresent()) {
                if (!ButtonType.YES.equals(optButtonType.get())) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Error has occurred in modering.");
            alert.setContentText("This model is not be a crystal nor slab.");
            alert.show();
            return false;
        }

        return true;
    }

    /**
     * Non-blocking: show returns at once, so showDualSlabs carries on while the notice is still
     * open.
     */
    private void showInitialDialog() {
        Alert alert = new Alert(AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert, ButtonType.CLOSE);
        alert.setHeaderText("Please prepare the two slab models.");
        alert.show();
    }

    /**
     * Blocks until answered and returns true only for YES; NO, or closing the dialog without a
     * choice, keeps the dual-slab mode.
     */
    private boolean showStopDialog() {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Stop to model the two slabs ?");
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        Optional<ButtonType> optButtonType = alert.showAndWait();

        if (optButtonType != null && optButtonType.isPresent()) {
            if (!ButtonType.YES.equals(optButtonType.get())) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
