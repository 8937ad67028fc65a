/*
 * Runs an extended modeling session for one cell inside the project window. showModeler builds a
 * modeler, its editor and a silent atoms viewer through subclass factory methods, switches the
 * project's viewer and editor panes to them, and moves the app mode forward. Before switching, it
 * stores the cell of the current project viewer. When the user backs out of the mode,
 * finishModeling asks for confirmation. On YES it either reflects the model back and recenters the
 * project viewer, or restores the stored cell, with both deferred to the FX thread.
 */
package jalvazo.app.project.viewer.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.atoms.AtomsAction;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.viewer.SilentMode;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

public abstract class ModelerExtAction<M extends ModelerBase, E extends NLFXModelerExtEditor<?, M>> {

    private Cell cell;

    private NLFXProjectController projectController;

    private M modeler;

    private E editor;

    /**
     * Passed as the second argument of setEditorPane; it is true unless a subclass calls
     * setEditorMobile(false).
     */
    private boolean editorMobile;

    private AtomsViewer atomsViewer;

    /**
     * When false, a confirmed finish removes all atoms from the modeler's cell; keepCell(true)
     * preserves them.
     */
    private boolean keepingCell;

    protected ModelerExtAction(Cell cell, NLFXProjectController projectController) {
        super();

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.cell = cell;
        this.projectController = projectController;

        this.modeler = null;
        this.editor = null;
        this.editorMobile = true;
        this.atomsViewer = null;

        this.keepingCell = false;
    }

    protected final Cell getCell() {
        return this.cell;
    }

    protected final NLFXProjectController getProjectController() {
        return this.projectController;
    }

    protected final M getModeler() {
        return this.modeler;
    }

    protected final E getEditor() {
        return this.editor;
    }

    protected final void setEditorMobile(boolean editorMobile) {
        this.editorMobile = editorMobile;
    }

    protected final void keepCell(boolean keepingCell) {
        this.keepingCell = keepingCell;
    }

    /**
     * If any of the modeler, editor or viewer is still null, the missing ones are built. Otherwise
     * the editor is re-initialized and the viewer's cell recentered before the panes are rebuilt.
     * In both cases the editor's controller, if there is one, becomes the project's editor
     * controller.
     */
    public void showModeler() {
        if (this.modeler == null || this.editor == null || this.atomsViewer == null) {
            this.initializeModeler();
        } else {
            this.editor.initialize();
            this.atomsViewer.setCellToCenter();
            this.updateModeler();
        }

        NLFXAppController editorController = this.editor == null ? null : this.editor.getController();
        if (editorController != null) {
            this.projectController.setEditorController(editorController);
        }
    }

    /**
     * Parts are created only when null, in this order, because the editor takes the modeler and
     * the viewer reads the modeler's cell.
     */
    private void initializeModeler() {
        if (this.modeler == null) {
            this.modeler = this.createModeler(this.cell);
        }

        if (this.editor == null) {
            this.editor = this.createEditor(this.projectController, this.modeler);
        }

        if (this.atomsViewer == null) {
            this.atomsViewer = this.createAtomsViewer();
        }

        this.updateModeler();
    }

    private void updateModeler() {
        AtomsViewer srcAtomsViewer = null;
        AtomsViewerInterface srcAtomsViewerInterface = this.projectController.getAtomsViewer();
        if (srcAtomsViewerInterface != null && srcAtomsViewerInterface instanceof AtomsViewer) {
            srcAtomsViewer = (AtomsViewer) srcAtomsViewerInterface;
        } else {
            srcAtomsViewer = null;
        }

        // Stores the project viewer's cell so that a finish without reflection can call
        // restoreCell on it.
        if (srcAtomsViewer != null) {
            srcAtomsViewer.storeCell();
        }

        // A subclass's source design takes precedence; only without one is the project viewer's
        // design copied into the modeler's viewer.
        Design srcDesign = this.getSourceDesign();
        if (srcDesign == null && srcAtomsViewer != null) {
            srcDesign = srcAtomsViewer.getDesign();
        }

        // Uses the mode after the current one, falling back to MODELER_EXT when there is no
        // current mode or it has no successor.
        AppMode appMode = this.projectController.getAppMode();
        AppMode nextAppMode = appMode == null ? null : appMode.getNext();
        if (nextAppMode == null) {
            nextAppMode = AppMode.MODELER_EXT;
        }
        this.projectController.setAppMode(nextAppMode);
        // Leaving the mode is allowed only when finishModeling returns true. After a confirmation
        // the cell is emptied unless it is kept, and a manually running autopilot batch is
        // restarted with a successful result.
        this.projectController.setOnAppModeBacking(backingMode -> {
            boolean status = this.finishModeling();
            if (status) {
                if (!this.keepingCell) {
                    Cell cell = this.modeler == null ? null : this.modeler.getCell();
                    if (cell != null) {
                        cell.removeAllAtoms();
                    }
                }

                if (NLFXAutopilot.getInstance().isBatchRunningManually()) {
                    NLFXAutopilot.getInstance().restartBatchManually(new NLFXAutopilotResult(true));
                }
            }
            return status;
        });

        // Clears the stacked nodes of the previous view first, so the icon added below does not
        // pile onto old ones.
        this.projectController.clearStackedsOnViewerPane();

        if (this.atomsViewer != null) {
            if (srcDesign != null) {
                this.atomsViewer.setDesign(srcDesign);
            }

            // A null pane from the subclass means the bare viewer is shown.
            Node viewerPane = this.getViewerPane(this.atomsViewer);
            if (viewerPane == null) {
                viewerPane = this.atomsViewer;
            }
            this.projectController.setViewerPane(viewerPane);

            NLFXModelerIcon modelerIcon = this.createModelerIcon();
            if (modelerIcon != null) {
                this.projectController.stackOnViewerPane(modelerIcon);
            }
        }

        Node editorNode = this.editor == null ? null : this.editor.getNode();
        if (editorNode != null) {
            this.projectController.setEditorPane(editorNode, this.editorMobile);
        }
    }

    protected Design getSourceDesign() {
        return null;
    }

    protected abstract Node getViewerPane(AtomsViewer atomsViewer);

    protected abstract NLFXModelerIcon createModelerIcon();

    protected abstract M createModeler(Cell cell);

    protected abstract E createEditor(NLFXProjectController projectController, M modeler);

    /**
     * Returns null when the modeler has no cell, and updateModeler then leaves the viewer pane
     * unchanged. The project pane's right and bottom nodes are registered as exclusive nodes of
     * the viewer, and the viewer deletes itself when the project controller detaches.
     */
    private AtomsViewer createAtomsViewer() {
        Cell cell = this.modeler == null ? null : this.modeler.getCell();
        if (cell == null) {
            return null;
        }

        AtomsViewer atomsViewer = new AtomsViewer(cell, AtomsAction.getAtomsViewerSize(), SilentMode.SILENT);

        BorderPane projectPane = this.projectController == null ? null : this.projectController.getProjectPane();
        if (projectPane != null) {
            atomsViewer.addExclusiveNode(() -> projectPane.getRight());
            atomsViewer.addExclusiveNode(() -> projectPane.getBottom());
        }

        if (this.projectController != null) {
            this.projectController.offerOnDetached(controller -> atomsViewer.deleteSelf());
        }

        this.modeler.setAtomsViewer(atomsViewer);

        return atomsViewer;
    }

    /**
     * Header text of the confirmation dialog; a null or empty message leaves the header unset.
     */
    protected abstract String finishedMessage();

    /**
     * Hook run on the FX thread after a reflected model has been recentered in the project viewer;
     * it does nothing by default.
     */
    protected void onModelReflected() {
    }

    /**
     * Blocks on a YES/NO dialog and returns false if the dialog is closed without YES, leaving the
     * model untouched. With a null modeler it returns true and changes nothing.
     */
    protected final boolean finishModeling() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert, ButtonType.YES);

        String message = this.finishedMessage();
        if (message != null && !message.isEmpty()) {
            alert.setHeaderText(message);
        }

        // Replaces the confirmation dialog's default buttons with exactly YES and NO.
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

        if (this.modeler != null) {
            if (this.modeler.isToReflect()) {
                this.modeler.reflect();

                // Recentering and the hook are queued with runLater, so they run after the current
                // event handling has returned.
                Platform.runLater(() -> {
                    AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();
                    if (atomsViewer != null && atomsViewer instanceof AtomsViewer) {
                        ((AtomsViewer) atomsViewer).setCellToCenter();
                    }

                    this.onModelReflected();
                });
            } else {
                // Nothing was reflected, so the project viewer gets back the cell stored in
                // updateModeler.
                Platform.runLater(() -> {
                    AtomsViewerInterface atomsViewer = this.projectController.getAtomsViewer();
                    if (atomsViewer != null && atomsViewer instanceof AtomsViewer) {
                        ((AtomsViewer) atomsViewer).restoreCell();
                    }
                });
            }
        }

        return true;
    }
}
