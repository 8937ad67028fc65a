/*
 * Backs the batch progress view: a label for the current event text, a progress bar, a stop button
 * whose presses go to the handler set through setOnStopButtonPressed, and a spare button used only
 * as a focus target. initialize clears the label and puts the bar in indeterminate mode until
 * setProgress is called.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXAppController;
import jalvazo.com.svg.SVGLibrary;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public final class NLFXAutopilotBatchProgressController extends NLFXAppController {

    private static final double GRAPHIC_SIZE = 14;
    private static final double GRAPHIC_MARGIN = 3;
    private static final String GRAPHIC_CLASS = "picpause-button";

    private static final double LOGO_GRAPHIC_SIZE = 26.0;
    private static final String LOGO_GRAPHIC_CLASS = "piclight-button";

    @FXML
    private StackPane logoPane;

    @FXML
    private Label eventLabel;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Button stopButton;

    @FXML
    private Button dummyButton;

    private EventHandler<ActionEvent> stopButtonPressed = null;

    protected NLFXAutopilotBatchProgressController() {
        super();
    }

    protected String getText() {
        return this.eventLabel == null ? null : this.eventLabel.getText();
    }

    protected void setText(String text) {
        if (this.eventLabel != null) {
            // Text is trimmed and null becomes an empty string, so the label never gets null from
            // here; "  Step 2 " shows as "Step 2".
            text = text == null ? null : text.trim();
            if (text == null) {
                text = "";
            }

            this.eventLabel.setText(text);
        }
    }

    protected void setProgress(double progress) {
        if (this.progressBar != null) {
            // Values from 0 to 1 show that fraction, while a negative value such as
            // INDETERMINATE_PROGRESS shows the animated indeterminate bar.
            this.progressBar.setProgress(progress);
        }
    }

    protected void setOnStopButtonPressed(EventHandler<ActionEvent> stopButtonPressed) {
        this.stopButtonPressed = stopButtonPressed;
    }

    protected void killFocus() {
        if (this.dummyButton != null) {
            // Focusing this button takes focus from whichever control in the view held it.
            this.dummyButton.requestFocus();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupLogoPane();
        this.setupEventLabel();
        this.setupProgressBar();
        this.setupStopButton();
    }

    private void setupLogoPane() {
        if (this.logoPane == null) {
            return;
        }

        this.logoPane.getChildren().add(SVGLibrary.getGraphic(SVGLibrary.SVGData.NANOLABO,
                LOGO_GRAPHIC_SIZE, null, LOGO_GRAPHIC_CLASS));
    }

    private void setupEventLabel() {
        if (this.eventLabel == null) {
            return;
        }

        this.eventLabel.setText("");
    }

    private void setupProgressBar() {
        if (this.progressBar == null) {
            return;
        }

        this.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
    }

    private void setupStopButton() {
        if (this.stopButton == null) {
            return;
        }

        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.MOVIE_PAUSE, GRAPHIC_SIZE, null, GRAPHIC_CLASS);
        // A right margin of 3 separates the pause graphic from the button text.
        BorderPane.setMargin(graphic, new Insets(0.0, GRAPHIC_MARGIN, 0.0, 0.0));
        this.stopButton.setGraphic(new BorderPane(graphic));

        // The handler field is read on each press, so it can be set at any time. With none set,
        // the button does nothing.
        this.stopButton.setOnAction((ActionEvent event) -> {
            if (this.stopButtonPressed != null) {
                this.stopButtonPressed.handle(event);
            }
        });
    }
}
