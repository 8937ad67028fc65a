/*
 * Drives the batch pane. It lists added autopilot events in a numbered table, passes run and
 * cancel button presses to handlers supplied through the pane, and keeps two radios in step with
 * the global autopilot semi-auto setting. FXML injects the controls and then calls initialize,
 * which wires each one, and every setup step returns early if its control was not injected.
 * Keyboard shortcuts reuse the buttons' action handlers through pressButton, so they do the same
 * as a click.
 */
package jalvazo.app.autopilot.ui.batchdialog;

import jalvazo.app.NLFXAppController;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.random.NLFXAutopilotEventError;
import jalvazo.com.svg.SVGLibrary;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public final class NLFXAutopilotBatchPaneController extends NLFXAppController {

    private static final double GRAPHIC_SIZE = 14;
    private static final double GRAPHIC_MARGIN = 3;
    private static final String GRAPHIC_CLASS = "picplay-button";

    private static final double LOGO_GRAPHIC_SIZE = 26.0;
    private static final String LOGO_GRAPHIC_CLASS = "piclight-button";

    @FXML
    private StackPane basePane;

    @FXML
    private StackPane logoPane;

    @FXML
    private TableView<EventText> eventTable;

    @FXML
    private TableColumn<EventText, Integer> indexColumn;

    @FXML
    private TableColumn<EventText, String> textColumn;

    @FXML
    private Button runButton;

    @FXML
    private Button cancelButton;

    /**
     * Called from the button's action and read at click time, so it may be set before or after
     * FXML loading. While it is null, the button does nothing.
     */
    private EventHandler<ActionEvent> runButtonPressed = null;

    private EventHandler<ActionEvent> cancelButtonPressed = null;

    @FXML
    private RadioButton fullAutoRadio;

    @FXML
    private RadioButton semiAutoRadio;

    /**
     * Set once any error event is added and never reset, even when the table is missing and the
     * event is not listed.
     */
    private boolean includingErrorEvent = false;

    protected NLFXAutopilotBatchPaneController() {
        super();
    }

    protected void setOnRunButtonPressed(EventHandler<ActionEvent> runButtonPressed) {
        this.runButtonPressed = runButtonPressed;
    }

    protected void setOnCancelButtonPressed(EventHandler<ActionEvent> cancelButtonPressed) {
        this.cancelButtonPressed = cancelButtonPressed;
    }

    protected void addEvent(NLFXAutopilotEvent event) {
        if (event == null) {
            return;
        }

        if (event instanceof NLFXAutopilotEventError) {
            this.includingErrorEvent = true;
        }

        if (this.eventTable != null) {
            // Rows are numbered from 1 using the current row count, so the third event added gets
            // index 3.
            EventText eventText = new EventText(this.eventTable.getItems().size() + 1);
            eventText.setText(event.toString());

            this.eventTable.getItems().add(eventText);
        }
    }

    protected int numEvents() {
        return this.eventTable == null ? 0 : this.eventTable.getItems().size();
    }

    protected boolean isIncludingErrorEvent() {
        return this.includingErrorEvent;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupBasePane();
        this.setupLogoPane();
        this.setupIndexColumn();
        this.setupTextColumn();
        this.setupEventTable();
        this.setupRunButton();
        this.setupCancelButton();
        this.setupAutoRadio(this.fullAutoRadio, false);
        this.setupAutoRadio(this.semiAutoRadio, true);
    }

    private void setupBasePane() {
        if (this.basePane == null) {
            return;
        }

        // Set on the base pane, so key presses that no focused child consumes arrive here.
        // Shortcut+W and Escape act as cancel, and Enter acts as run.
        this.basePane.setOnKeyPressed((KeyEvent event) -> {
            if (event == null) {
                return;
            }

            if (event.isShortcutDown() && event.getCode() == KeyCode.W) {
                this.pressButton(this.cancelButton);

            } else if (event.getCode() == KeyCode.ESCAPE) {
                this.pressButton(this.cancelButton);

            } else if (event.getCode() == KeyCode.ENTER) {
                this.pressButton(this.runButton);
            }
        });
    }

    private void setupLogoPane() {
        if (this.logoPane == null) {
            return;
        }

        this.logoPane.getChildren().add(SVGLibrary.getGraphic(SVGLibrary.SVGData.NANOLABO,
                LOGO_GRAPHIC_SIZE, null, LOGO_GRAPHIC_CLASS));
    }

    private void setupEventTable() {
        if (this.eventTable == null) {
            return;
        }

        this.eventTable.setPlaceholder(new Label("There are no operations."));
        // With no selection model, rows cannot be selected, and the table only displays events.
        this.eventTable.setSelectionModel(null);
    }

    private void setupIndexColumn() {
        if (this.indexColumn == null) {
            return;
        }

        // PropertyValueFactory looks up an index property or getter on EventText by name, so
        // renaming it there breaks this column.
        this.indexColumn.setCellValueFactory(new PropertyValueFactory<EventText, Integer>("index"));
    }

    private void setupTextColumn() {
        if (this.textColumn == null) {
            return;
        }

        // The same lookup by name, for the text property.
        this.textColumn.setCellValueFactory(new PropertyValueFactory<EventText, String>("text"));
    }

    private void setupRunButton() {
        if (this.runButton == null) {
            return;
        }

        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.MOVIE_PLAY, GRAPHIC_SIZE, null, GRAPHIC_CLASS);
        // The graphic sits in a BorderPane with a 3-pixel right margin that spaces it from the
        // button label.
        BorderPane.setMargin(graphic, new Insets(0.0, GRAPHIC_MARGIN, 0.0, 0.0));
        this.runButton.setGraphic(new BorderPane(graphic));

        this.runButton.setOnAction((ActionEvent event) -> {
            if (this.runButtonPressed != null) {
                this.runButtonPressed.handle(event);
            }
        });
    }

    private void setupCancelButton() {
        if (this.cancelButton == null) {
            return;
        }

        this.cancelButton.setOnAction((ActionEvent event) -> {
            if (this.cancelButtonPressed != null) {
                this.cancelButtonPressed.handle(event);
            }
        });
    }

    private void setupAutoRadio(RadioButton autoRadio, boolean semiAuto) {
        if (autoRadio == null) {
            return;
        }

        // Preselects the radio whose mode matches the current setting: the full-auto radio is
        // passed false and the semi-auto radio is passed true.
        if (NLFXAutopilot.getInstance().isSemiAuto() == semiAuto) {
            autoRadio.setSelected(true);
        }

        // Acts only when this radio becomes selected. Deselection is ignored, so the mode changes
        // only when the other radio is selected.
        autoRadio.selectedProperty().addListener((Observable obj) -> {
            if (autoRadio.isSelected()) {
                NLFXAutopilot.getInstance().setSemiAuto(semiAuto);
            }
        });

        autoRadio.setOnKeyPressed((KeyEvent event) -> {
            if (event == null) {
                return;
            }

            // Enter on a focused radio starts the run through the run button's handler.
            if (event.getCode() == KeyCode.ENTER) {
                this.pressButton(this.runButton);
            }
        });
    }

    private void pressButton(Button button) {
        if (button == null) {
            return;
        }

        // Calls the action handler directly instead of firing the button, with an ActionEvent that
        // has no particular source. A button without a handler is ignored.
        EventHandler<ActionEvent> handler = button.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }
}
