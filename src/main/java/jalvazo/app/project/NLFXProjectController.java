/*
 * Keeps a stack of per-mode states for one project tab, with the mode on screen at the top.
 * setAppMode pushes a state that starts with the current viewer node, atoms viewer and editor, and
 * goBackAppMode pops it after asking its backing handler. Every setter writes into the top state
 * and then has showModeState redraw the viewer pane, editor pane and back button from it, so
 * nothing set in a deeper mode outlives going back. initialize, run by FXML loading, pushes the
 * first state; before that most methods do nothing.
 */
package jalvazo.app.project;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilotStarter;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorController;
import jalvazo.app.project.viewer.modeler.Modeler;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.app.project.viewer.atoms.AtomsAction;
import jalvazo.app.project.viewer.changecalc.ChangeCalculatorAction;
import jalvazo.app.project.viewer.result.qe.QEResultAction;
import jalvazo.app.project.viewer.result.slhmc.HMCResultAction;
import jalvazo.app.project.viewer.result.tb3.TB3ResultAction;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.viewer.SilentMode;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controller of NLFXProject.fxml, the view of a project tab: the viewer pane (the atoms viewer, or
 * what a deeper AppMode shows, with nodes stacked over it), the editor pane on its right and the
 * viewer button '\u2190' at the bottom-left, which goes back one AppMode. Each AppMode entered
 * keeps its own viewer, editor, controllers and backing handler, shown again when it is gone back
 * to.
 */
public class NLFXProjectController extends NLFXAppController {

    private static final String ENHANCED_STYLE = "-fx-effect: dropshadow(gaussian, orangered, 10.0, 0.6, 0.0em, 0.0em)";

    /**
     * Asked before leaving the mode it was set in; false stays in the mode.
     */
    @FunctionalInterface
    public static interface AppModeBacking {
        /**
         * Receives the mode being left; returning false cancels the pop.
         */
        public abstract boolean onAppModeBacking(AppMode appMode);
    }

    @FunctionalInterface
    public static interface OnDetached {
        public abstract void onDetached(NLFXProjectController projectController);
    }

    /**
     * What the project tab shows in one AppMode.
     */
    private static final class ModeState {
        private AppMode appMode;
        private AtomsViewer atomsViewer;
        private Node viewerNode;
        private Node editorNode;
        /**
         * Nodes laid over the viewer node in this mode, in the order they were stacked.
         */
        private List<Node> stackedNodes;
        private AppModeBacking appModeBacking;
        private NLFXAppController editorController;
        private NLFXAppController viewerController;

        private ModeState(AppMode appMode, AtomsViewer atomsViewer, Node viewerNode, Node editorNode) {
            this.appMode = appMode;
            this.atomsViewer = atomsViewer;
            this.viewerNode = viewerNode;
            this.editorNode = editorNode;
            this.stackedNodes = new ArrayList<Node>();
            this.appModeBacking = null;
            this.editorController = null;
            this.viewerController = null;
        }
    }

    private Project project;

    /**
     * The NORMAL mode's atoms viewer, kept so the modeler can copy its design and recenter it when
     * left.
     */
    private AtomsViewer atomsViewer;

    /**
     * peek is the current mode; the bottom is the NORMAL state pushed in initialize, which
     * goBackAppMode never removes.
     */
    private Deque<ModeState> modeStates;

    private List<OnDetached> onDetacheds;

    /**
     * The node laid over the whole view by coverTotalPane, or null.
     */
    private Node coverNode;

    @FXML
    private StackPane totalPane;

    @FXML
    private BorderPane projectPane;

    @FXML
    private StackPane viewerPane;

    @FXML
    private VBox editorPane;

    @FXML
    private Button viewerButton;

    public NLFXProjectController(NLFXMainController mainController, Project project) {
        super(mainController);

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.atomsViewer = null;
        this.modeStates = new ArrayDeque<ModeState>();
        this.onDetacheds = new ArrayList<OnDetached>();
        this.coverNode = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        AtomsViewer atomsViewer = new AtomsViewer(this.project.getCell(), AtomsAction.getAtomsViewerSize(), SilentMode.NORMAL);
        this.atomsViewer = atomsViewer;

        BorderPane projectPane = this.projectPane;
        if (projectPane != null) {
            // Suppliers rather than nodes, so the viewer gets whatever sits on the right and
            // bottom of the project pane at the time it asks, even after the editor is swapped.
            atomsViewer.addExclusiveNode(() -> projectPane.getRight());
            atomsViewer.addExclusiveNode(() -> projectPane.getBottom());
        }

        // The NORMAL viewer is deleted when the tab is detached.
        this.offerOnDetached(controller -> atomsViewer.deleteSelf());

        // The base state: its atoms viewer is also its viewer node, and its editor is the FXML
        // editor pane.
        this.modeStates.push(new ModeState(AppMode.NORMAL, atomsViewer, atomsViewer, this.editorPane));
        this.showModeState();
    }

    private void showModeState() {
        ModeState modeState = this.modeStates.peek();
        if (modeState == null) {
            return;
        }

        if (this.viewerPane != null) {
            // The pane is rebuilt each time, so stacked nodes always come after, and so above, the
            // viewer node.
            this.viewerPane.getChildren().clear();
            if (modeState.viewerNode != null) {
                this.viewerPane.getChildren().add(modeState.viewerNode);
            }
            this.viewerPane.getChildren().addAll(modeState.stackedNodes);
        }

        if (this.projectPane != null) {
            this.projectPane.setRight(modeState.editorNode);
        }

        if (this.viewerButton != null) {
            // Only NORMAL disables the button, since it has nothing to go back to.
            this.viewerButton.setDisable(modeState.appMode == AppMode.NORMAL);
        }
    }

    public Project getProject() {
        return this.project;
    }

    /**
     * @return the atoms viewer of the current mode: the last one set in a viewer pane
     */
    public AtomsViewerInterface getAtomsViewer() {
        ModeState modeState = this.modeStates.peek();
        // Before initialize the stack is empty and this field, still null, is returned.
        return modeState == null ? this.atomsViewer : modeState.atomsViewer;
    }

    public BorderPane getProjectPane() {
        return this.projectPane;
    }

    public AppMode getAppMode() {
        ModeState modeState = this.modeStates.peek();
        return modeState == null ? null : modeState.appMode;
    }

    /**
     * Enters the mode; it shows the current viewer and editor until others are set.
     */
    public void setAppMode(AppMode appMode) {
        ModeState modeState = this.modeStates.peek();
        // Only re-entering the current mode is ignored; any other mode, even NORMAL or a shallower
        // one, is pushed, with no check against getNext.
        if (appMode == null || modeState == null || appMode == modeState.appMode) {
            return;
        }

        System.out.println("[Project] " + this.project.getName() + ": " + modeState.appMode + " -> " + appMode);
        // The new state shares the current nodes and atoms viewer but starts with no stacked
        // nodes, backing handler or controllers.
        this.modeStates.push(new ModeState(appMode, modeState.atomsViewer, modeState.viewerNode, modeState.editorNode));
        this.showModeState();
    }

    /**
     * Goes back to the mode entered before the current one, unless the current mode's backing
     * handler returns false.
     */
    public void goBackAppMode() {
        ModeState modeState = this.modeStates.peek();
        // With fewer than two states there is nothing to go back to, so the base state always
        // stays.
        if (modeState == null || this.modeStates.size() < 2) {
            return;
        }

        if (modeState.appModeBacking != null && !modeState.appModeBacking.onAppModeBacking(modeState.appMode)) {
            return;
        }

        // Removes the top state, the same object just peeked.
        this.modeStates.remove(modeState);
        System.out.println("[Project] " + this.project.getName() + ": back to " + this.getAppMode());
        // Redraws from the state below, which brings back its viewer, editor and stacked nodes as
        // they were left.
        this.showModeState();
    }

    /**
     * Applies to the current mode only; a later call replaces the handler.
     */
    public void setOnAppModeBacking(AppModeBacking appModeBacking) {
        ModeState modeState = this.modeStates.peek();
        if (modeState != null) {
            modeState.appModeBacking = appModeBacking;
        }
    }

    /**
     * Presses the viewer button as a user would.
     * @return false when the button is disabled
     */
    public boolean pushViewerButton() {
        if (this.viewerButton == null || this.viewerButton.isDisabled()) {
            return false;
        }

        // fire runs whatever action the FXML gave the button, just as a click would.
        this.viewerButton.fire();
        return true;
    }

    public void enhanceViewerButton(boolean enhanced) {
        if (this.viewerButton != null) {
            this.viewerButton.setStyle(enhanced ? ENHANCED_STYLE : "");
        }
    }

    /**
     * @return the editor controller set in the latest entered of that mode
     */
    public NLFXAppController getEditorController(AppMode appMode) {
        // The deque iterates from the top down, so the most recently entered state of that mode
        // that has a controller wins; states without one are skipped.
        for (ModeState modeState : this.modeStates) {
            if (modeState.appMode == appMode && modeState.editorController != null) {
                return modeState.editorController;
            }
        }

        return null;
    }

    public void setEditorController(NLFXAppController editorController) {
        ModeState modeState = this.modeStates.peek();
        if (modeState != null) {
            modeState.editorController = editorController;
        }
    }

    /**
     * @return the viewer controller set in the latest entered of that mode
     */
    public NLFXAppController getViewerController(AppMode appMode) {
        // Same top-down search as getEditorController.
        for (ModeState modeState : this.modeStates) {
            if (modeState.appMode == appMode && modeState.viewerController != null) {
                return modeState.viewerController;
            }
        }

        return null;
    }

    public void setViewerController(NLFXAppController viewerController) {
        ModeState modeState = this.modeStates.peek();
        if (modeState != null) {
            modeState.viewerController = viewerController;
        }
    }

    public void setViewerPane(Node node) {
        ModeState modeState = this.modeStates.peek();
        if (modeState != null) {
            modeState.viewerNode = node;
            // The search runs once, now, so an atoms viewer added inside the node later is not
            // found; with none found, the state keeps the atoms viewer it inherited.
            AtomsViewer atomsViewer = this.findAtomsViewer(node);
            if (atomsViewer != null) {
                modeState.atomsViewer = atomsViewer;
            }
            this.showModeState();
        }
    }

    /**
     * @return the node itself or its first descendant that is an atoms viewer, or null
     */
    private AtomsViewer findAtomsViewer(Node node) {
        // Depth-first with children in order, so the first atoms viewer met in preorder is
        // returned.
        if (node instanceof AtomsViewer) {
            return (AtomsViewer) node;
        }

        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                AtomsViewer atomsViewer = this.findAtomsViewer(child);
                if (atomsViewer != null) {
                    return atomsViewer;
                }
            }
        }

        return null;
    }

    @FXML
    private void startAutopilot() {
        new NLFXAutopilotStarter(this).startAutopilot();
    }

    @FXML
    private void changeCalculator() {
        new ChangeCalculatorAction(this.project, this).changeCalculator();
    }

    /**
     * Shows the results of a TB3, SLHMC or QE project (by its current mode); other modes have none here.
     */
    @FXML
    private void showResult() {
        // Decided by the mode project: TB3 and SLHMC by class, QE by its mode value, checked in
        // that order.
        Project project = this.project.toModeProject();
        if (project instanceof TB3Project) {
            new TB3ResultAction((TB3Project) project, this).showResult();
        } else if (project instanceof HMCProject) {
            new HMCResultAction((HMCProject) project, this).showResult();
        } else if (project.getMode() == ProjectMode.QE) {
            new QEResultAction(project, this).showResult();
        } else {
            System.out.println("[Project] " + this.project.getName() + ": no results for " + project.getMode());
        }
    }

    /**
     * NORMAL -> MODELER: the modeler works on a copy of the project's model, shown by its own
     * viewer, with the modeler's editor. Leaving it with '\u2190' asks whether to reflect the model
     * into the project (YES), to discard it (NO) or to stay (CANCEL).
     */
    @FXML
    public void showModeler() {
        // Only from NORMAL, so the modeler cannot be entered twice.
        if (this.getAppMode() != AppMode.NORMAL) {
            return;
        }

        Modeler modeler = new Modeler(this.project);
        // A silent viewer of the modeler's own cell, given the same design as the normal viewer.
        AtomsViewer atomsViewer = new AtomsViewer(modeler.getCell(), AtomsAction.getAtomsViewerSize(), SilentMode.SILENT);
        atomsViewer.setDesign(this.atomsViewer.getDesign());
        if (this.projectPane != null) {
            BorderPane projectPane = this.projectPane;
            atomsViewer.addExclusiveNode(() -> projectPane.getRight());
            atomsViewer.addExclusiveNode(() -> projectPane.getBottom());
        }
        modeler.setAtomsViewer(atomsViewer);

        NLFXModelerEditorController editorController = new NLFXModelerEditorController(this, modeler);
        Node editorNode = null;
        // Loaded before the mode changes, so when loading fails the new viewer is deleted and the
        // tab stays in NORMAL, untouched.
        try {
            FXMLLoader loader = new FXMLLoader(NLFXModelerEditorController.class.getResource("NLFXModelerEditor.fxml"));
            loader.setController(editorController);
            editorNode = loader.load();
        } catch (IOException e) {
            e.printStackTrace();
            atomsViewer.deleteSelf();
            return;
        }

        // The mode is pushed first, so every setter below writes into the new top state and not
        // the NORMAL one.
        this.setAppMode(AppMode.MODELER);
        this.setViewerPane(atomsViewer);
        this.stackOnViewerPane(new NLFXModelerIcon("Modeler", null));
        this.setEditorPane(editorNode, true);
        this.setEditorController(editorController);
        // Runs from goBackAppMode while MODELER is on top.
        this.setOnAppModeBacking(appMode -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert, ButtonType.YES);
            alert.setHeaderText("Do you reflect the model of the modeler into the project ?");
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

            Optional<ButtonType> optButtonType = alert.showAndWait();
            // A dialog closed without a choice gives an empty optional, and so null, which is
            // treated like CANCEL.
            ButtonType buttonType = optButtonType == null ? null : optButtonType.orElse(null);
            if (!ButtonType.YES.equals(buttonType) && !ButtonType.NO.equals(buttonType)) {
                return false;
            }

            if (ButtonType.YES.equals(buttonType)) {
                modeler.reflect();
            }

            // Both YES and NO delete the modeler's viewer and recenter the normal one before the
            // state is popped.
            atomsViewer.deleteSelf();
            this.atomsViewer.setCellToCenter();
            return true;
        });
    }

    /**
     * @param mobile true: the editor scrolls when it does not fit
     */
    public void setEditorPane(Node node, boolean mobile) {
        ModeState modeState = this.modeStates.peek();
        if (modeState == null) {
            return;
        }

        // A null node is stored as it is, which leaves the right side empty.
        if (node != null && mobile) {
            ScrollPane scrollPane = new ScrollPane(node);
            scrollPane.setFitToWidth(true);
            node = scrollPane;
        }

        modeState.editorNode = node;
        this.showModeState();
    }

    /**
     * Puts the node over the viewer pane (top-left), in the current mode only.
     */
    public void stackOnViewerPane(Node node) {
        ModeState modeState = this.modeStates.peek();
        if (node == null || modeState == null) {
            return;
        }

        // The alignment is stored on the node and takes effect once showModeState adds the node to
        // the stack pane.
        StackPane.setAlignment(node, Pos.TOP_LEFT);
        modeState.stackedNodes.add(node);
        this.showModeState();
    }

    public void clearStackedsOnViewerPane() {
        ModeState modeState = this.modeStates.peek();
        if (modeState != null) {
            modeState.stackedNodes.clear();
            this.showModeState();
        }
    }

    /**
     * Covers the whole project view with the node, until recoverTotalPane.
     */
    public void coverTotalPane(Node node) {
        if (node == null) {
            return;
        }

        // Any earlier cover is removed first, so a second call replaces the cover rather than
        // adding another.
        this.recoverTotalPane();
        // Without a total pane the node is not kept, and coverNode stays null.
        if (this.totalPane != null) {
            this.coverNode = node;
            this.totalPane.getChildren().add(node);
        }
    }

    public void recoverTotalPane() {
        if (this.coverNode != null && this.totalPane != null) {
            this.totalPane.getChildren().remove(this.coverNode);
        }

        this.coverNode = null;
    }

    /**
     * Minimises (true) or restores (false) the main window.
     */
    public void setMinimized(boolean minimized) {
        NLFXMainController mainController = this.getMainController();
        Stage stage = mainController == null ? null : mainController.getStage();
        if (stage != null) {
            // Deferred to the FX thread, so the change happens after this returns and the call
            // also works from a background thread.
            Platform.runLater(() -> stage.setIconified(minimized));
        }
    }

    /**
     * The callback runs when the project's tab is closed.
     */
    public void offerOnDetached(OnDetached onDetached) {
        if (onDetached != null) {
            this.onDetacheds.add(onDetached);
        }
    }

    /**
     * Runs the detach callbacks (once) and keeps the model in the project folder.
     */
    public void detach() {
        // Copying and clearing before running means a second detach, or a callback that calls
        // detach, runs nothing again; a callback offered during the run waits for the next detach.
        List<OnDetached> onDetacheds = new ArrayList<OnDetached>(this.onDetacheds);
        this.onDetacheds.clear();
        for (OnDetached onDetached : onDetacheds) {
            onDetached.onDetached(this);
        }

        try {
            // Saved after the callbacks; a failure is printed and the detach still ends normally.
            this.project.saveCell();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
