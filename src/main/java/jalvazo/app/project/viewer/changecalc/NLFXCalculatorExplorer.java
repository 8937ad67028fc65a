/*
 * Builds an overlay for one project that changes its calculator: a label naming the current mode,
 * one button per ProjectMode value, and AdvancePHASE and Close buttons. Every press is reported
 * through a single OnModeButtonPressed callback as a ModeButtonType, which the owner inspects to
 * close, advance, or react to a mode. A mode button writes the new mode into the project and
 * refreshes the overlay before reporting, so the callback already sees the updated project.
 * Pressing the mode the project already has is still reported, with modeChanged false.
 */
package jalvazo.app.project.viewer.changecalc;

import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * The pane covering a project's view to change its calculator: the current mode, one button per
 * mode, AdvancePHASE and Close. A mode button keeps the new mode in the project folder and shows
 * it, then hands on what was pressed.
 */
final class NLFXCalculatorExplorer {

    /**
     * Nearly opaque white, so the view underneath stays faintly visible.
     */
    private static final String PANE_STYLE = "-fx-background-color: rgba(255, 255, 255, 0.9)";

    /**
     * An orange-red glow that marks the button of the project's current mode; refresh clears it
     * from every other button.
     */
    private static final String CURRENT_STYLE = "-fx-effect: dropshadow(gaussian, orangered, 10.0, 0.6, 0.0em, 0.0em)";

    /**
     * What a button of the explorer stands for.
     */
    static final class ModeButtonType {

        /**
         * CLOSE and ADVANCE_PHASE are shared instances, which is why isCLOSE can compare by
         * identity. A mode press creates a new instance each time, carrying its mode.
         */
        private static final ModeButtonType CLOSE = new ModeButtonType(null, false, false);

        private static final ModeButtonType ADVANCE_PHASE = new ModeButtonType(null, true, false);

        private ProjectMode mode;

        private boolean advancePhase;

        private boolean modeChanged;

        private ModeButtonType(ProjectMode mode, boolean advancePhase, boolean modeChanged) {
            this.mode = mode;
            this.advancePhase = advancePhase;
            this.modeChanged = modeChanged;
        }

        boolean isCLOSE() {
            return this == CLOSE;
        }

        boolean isAdvancePhase() {
            return this.advancePhase;
        }

        /**
         * @return true when a mode other than the project's was picked (and kept)
         */
        boolean isModeChanged() {
            return this.modeChanged;
        }

        /**
         * @return the mode picked, null for Close and AdvancePHASE
         */
        ProjectMode getMode() {
            return this.mode;
        }
    }

    @FunctionalInterface
    static interface OnModeButtonPressed {
        public abstract void onModeButtonPressed(ModeButtonType buttonType);
    }

    private Project project;

    private VBox pane;

    private Label modeLabel;

    private FlowPane modePane;

    /**
     * Null until setOnModeButtonPressed is called; presses before that still change the mode but
     * are reported to no one.
     */
    private OnModeButtonPressed onModeButtonPressed;

    NLFXCalculatorExplorer(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.onModeButtonPressed = null;

        this.modeLabel = new Label();
        this.modePane = new FlowPane(8.0, 8.0);
        this.modePane.setAlignment(Pos.CENTER);
        // Each button stores its mode as user data, which refresh compares with the project's mode
        // to pick the button to highlight.
        for (ProjectMode mode : ProjectMode.values()) {
            Button button = new Button(mode.name());
            button.setUserData(mode);
            button.setOnAction(event -> this.pressModeButton(mode));
            this.modePane.getChildren().add(button);
        }

        Button advanceButton = new Button("AdvancePHASE");
        advanceButton.setOnAction(event -> this.pressButton(ModeButtonType.ADVANCE_PHASE));

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> this.pressButton(ModeButtonType.CLOSE));

        // From top to bottom: mode label, mode buttons, AdvancePHASE, Close, 16 pixels apart.
        this.pane = new VBox(16.0, this.modeLabel, this.modePane, advanceButton, closeButton);
        this.pane.setAlignment(Pos.CENTER);
        this.pane.setPadding(new Insets(16.0));
        this.pane.setStyle(PANE_STYLE);

        // Run once here, so the label and the highlight are correct before the first press.
        this.refresh();
    }

    Node getNode() {
        return this.pane;
    }

    void setOnModeButtonPressed(OnModeButtonPressed onModeButtonPressed) {
        this.onModeButtonPressed = onModeButtonPressed;
    }

    private void pressModeButton(ProjectMode mode) {
        // Only a different mode is logged, written into the project and shown; the press is
        // reported either way.
        boolean modeChanged = mode != this.project.getMode();
        if (modeChanged) {
            System.out.println("[Calculator] " + this.project.getName() + ": " + this.project.getMode() + " -> " + mode);
            this.project.setMode(mode);
            this.refresh();
        }

        // Reported after refresh, so the owner receives the new mode with the overlay already
        // showing it.
        this.pressButton(new ModeButtonType(mode, false, modeChanged));
    }

    private void pressButton(ModeButtonType buttonType) {
        if (this.onModeButtonPressed != null) {
            this.onModeButtonPressed.onModeButtonPressed(buttonType);
        }
    }

    /**
     * Shows the project's mode: named by the label, its button enhanced.
     */
    private void refresh() {
        ProjectMode mode = this.project.getMode();
        this.modeLabel.setText("Calculator: " + mode.name());
        for (Node node : this.modePane.getChildren()) {
            node.setStyle(node.getUserData() == mode ? CURRENT_STYLE : "");
        }
    }
}
