/*
 * Shows a transparent, non-modal, buttonless dialog holding a pause button that tells the main
 * controller to stop picking a project. The constructor loads its FXML with the dialog itself as
 * controller, so initialize() fills backPane and stopButton and records the content width.
 * showDialog() uses that width to centre the dialog horizontally along the top edge of the
 * controller's stage. hideDialog() adds a CLOSE button before hiding, and showDialog() removes it
 * again.
 */
package jalvazo.app;

import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.svg.SVGLibrary.SVGData;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class NLFXProjectPickingDialog extends Dialog<ButtonType> implements Initializable {

    private static final double GRAPHIC_SIZE = 14.0;
    private static final double GRAPHIC_MARGIN = 3.0;
    private static final String GRAPHIC_CLASS = "picpause-button";

    private NLFXMainController controller;

    /**
     * Preferred width of backPane, read during FXML loading; it stays 0.0 if loading fails, and
     * the dialog's left edge then sits at the stage's centre.
     */
    private double width;

    @FXML
    private StackPane backPane;

    @FXML
    private Button stopButton;

    protected NLFXProjectPickingDialog(NLFXMainController controller) {
        super();

        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }
        this.controller = controller;

        this.width = 0.0;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);
        this.setResizable(false);
        this.initStyle(StageStyle.TRANSPARENT);
        // Must follow initializeDialogOwner, which sets APPLICATION_MODAL when a main stage
        // exists; this makes the dialog non-modal so the main window stays usable.
        this.initModality(Modality.NONE);
        dialogPane.getButtonTypes().clear();
        // Transparent pane style, TRANSPARENT stage style and a null scene fill together leave
        // only the FXML content visible.
        dialogPane.setStyle("-fx-background-color: transparent");

        Scene dialogScene = dialogPane.getScene();
        if (dialogScene != null) {
            dialogScene.setFill(null);
        }

        Node node = null;
        try {
            node = this.createContent();
        } catch (Exception e) {
            // On any loading error a label is shown instead, so the dialog can still be
            // constructed.
            node = new Label("ERROR: cannot show LMFXAveCorrelateDialog.");
            e.printStackTrace();
        }
        dialogPane.setContent(new Group(node));
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXProjectPickingDialog.fxml"));
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    protected void showDialog() {
        Stage stage = controller.getStage();
        double x = 0.0, y = 0.0;
        double w = 0.0;
        if (stage != null) {
            x = stage.getX();
            y = stage.getY();
            w = stage.getWidth();

            // Positioned before showing, then again once shown, both times with the stage
            // coordinates saved here.
            this.setStagePosition(x, y, w);
        }

        DialogPane dialogPane = this.getDialogPane();
        dialogPane.getButtonTypes().clear();

        this.show();

        if (stage != null) {
            this.setStagePosition(x, y, w);
        }
    }

    protected void hideDialog() {
        DialogPane dialogPane = this.getDialogPane();
        // JavaFX closes a dialog only if it has a cancel-type button such as CLOSE, so one is
        // added before hiding.
        dialogPane.getButtonTypes().add(ButtonType.CLOSE);

        this.hide();
    }

    protected void setStagePosition(double stageX, double stageY, double stageW) {
        // Centres horizontally on the stage; for example stage x 100, width 800 and dialog width
        // 300 give x = 100 + 400 - 150 = 350, with y at the stage's top.
        this.setX(stageX + 0.5 * stageW - 0.5 * this.width);
        this.setY(stageY);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupBackPane();
        this.setupStopButton();
    }

    private void setupBackPane() {
        if (this.backPane == null) {
            return;
        }

        this.width = this.backPane.getPrefWidth();
    }

    private void setupStopButton() {
        if (this.stopButton == null) {
            return;
        }

        Node graphic = SVGLibrary.getGraphic(SVGData.MOVIE_PAUSE, NLFXProjectPickingDialog.GRAPHIC_SIZE, null, NLFXProjectPickingDialog.GRAPHIC_CLASS);
        // A right margin of 3.0 separates the 14.0-sized pause icon from the button text.
        BorderPane.setMargin(graphic, new Insets(0.0, NLFXProjectPickingDialog.GRAPHIC_MARGIN, 0.0, 0.0));
        this.stopButton.setGraphic(new BorderPane(graphic));
        this.stopButton.setOnAction(event -> {
            this.controller.stopPickingProject();
        });
    }
}
