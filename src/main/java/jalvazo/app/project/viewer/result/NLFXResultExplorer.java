/*
 * Shows a title, a wrapping flow of result buttons and a placeholder label. Subclasses add buttons
 * through addResultButton, and the first button removes the placeholder. The size is held to the
 * preferred size, so the box floats over the viewer instead of stretching.
 */
package jalvazo.app.project.viewer.result;

import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The buttons of a project's results, under a title; shown over the project's viewer pane.
 */
public abstract class NLFXResultExplorer extends VBox {

    private static final String PANE_STYLE = "-fx-background-color: rgba(255, 255, 255, 0.85); -fx-padding: 8";

    private FlowPane buttonPane;

    private Label emptyLabel;

    protected NLFXResultExplorer(String title) {
        super(8.0);

        this.buttonPane = new FlowPane(8.0, 8.0);
        this.emptyLabel = new Label("No result to view.");
        this.getChildren().addAll(new Label(title), this.buttonPane, this.emptyLabel);

        this.setStyle(PANE_STYLE);
        this.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    }

    protected void addResultButton(NLFXResultButton<?, ?> button) {
        if (button == null) {
            return;
        }

        this.buttonPane.getChildren().add(button);
        // Removing a label that is no longer present does nothing, so later buttons leave the
        // layout as it is.
        this.getChildren().remove(this.emptyLabel);
    }
}
