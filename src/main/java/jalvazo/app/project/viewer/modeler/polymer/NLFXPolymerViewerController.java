/*
 * Runs a polymer modeling screen that puts an atoms viewer and a sequencer in an FXML split pane.
 * The FXML initialize(URL, ResourceBundle) first binds the viewer into its pane, with an ENTER key
 * handler that advances the sequencer. It then builds the sequencer from the project controller,
 * the modeler and the viewer's design, and sets the divider. The no-argument initialize resets the
 * modeler's cell and re-initializes the sequencer. Both initializers use Platform.runLater to give
 * focus to the sequencer in self-monomer mode, and otherwise to the viewer scene.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.NLFXModelerIcon;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * FXML Controller class
 *
 */
public final class NLFXPolymerViewerController extends NLFXAppController {

    /**
     * Position of divider 0 as a fraction of the split pane: 0.65 gives the first item 65% and the
     * second 35%.
     */
    private static final double SPLIT_SIZE = 0.65;

    // / private fields:
    private NLFXProjectController projectController;
    private PolymerModeler modeler;
    private AtomsViewer atomsViewer;
    private NLFXPolymerViewerDriver driver;

    @FXML
    private StackPane atomsViewerBase;
    @FXML
    private BorderPane atomsViewerPane;

    /**
     * Stays null if sequencerPane was not injected or the NLFXSequencer constructor threw, so
     * every use checks for null.
     */
    private NLFXSequencer sequencer;
    @FXML
    private BorderPane sequencerPane;

    @FXML
    private SplitPane splitPane;

    // / constructor:
    protected NLFXPolymerViewerController(NLFXProjectController projectController, PolymerModeler modeler,
            AtomsViewer atomsViewer) {
        // The super call must come first, so the null case is handled inline to avoid a
        // NullPointerException before the explicit check below throws IllegalArgumentException.
        super(projectController == null ? null : projectController.getMainController());

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        if (atomsViewer == null) {
            throw new IllegalArgumentException("atomsViewer is null.");
        }

        this.projectController = projectController;
        this.modeler = modeler;
        this.atomsViewer = atomsViewer;
        this.atomsViewer.setCellToCenter();

        this.driver = null;
        this.sequencer = null;
    }

    /**
     * Creates the driver on the first call and returns that same instance on later calls.
     */
    public NLFXPolymerViewerDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXPolymerViewerDriver(this);
        }
        return this.driver;
    }

    // / initialize:
    protected void initialize() {
        this.modeler.initialize();
        this.modeler.resetCell();

        boolean monomerMode;
        // Without a sequencer, monomer mode is off and focus goes to the viewer.
        if (this.sequencer != null) {
            monomerMode = this.sequencer.canBeSelfMonomer();
            this.sequencer.initialize(monomerMode);
        } else {
            monomerMode = false;
        }

        if (this.splitPane != null) {
            this.splitPane.setDividerPosition(0, SPLIT_SIZE);
        }

        // monomerMode is an effectively final local, so the deferred lambda can capture it; the
        // focus request runs after the current FX event finishes.
        Platform.runLater(() -> {
            if (monomerMode) {
                if (this.sequencer != null) {
                    this.sequencer.beSelfMonomer();
                }
            } else {
                if (this.atomsViewer != null) {
                    this.atomsViewer.focusOnScene();
                }
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupAtomViewerPane();
        this.setupSequencerPane();
        this.setupSplitPane();

        // Read only after setupSequencerPane, because that method is what creates the sequencer.
        boolean monomerMode = this.sequencer == null ? false : this.sequencer.canBeSelfMonomer();

        Platform.runLater(() -> {
            if (monomerMode) {
                if (this.sequencer != null) {
                    this.sequencer.beSelfMonomer();
                }
            } else {
                if (this.atomsViewer != null) {
                    this.atomsViewer.focusOnScene();
                }
            }
        });
    }

    private void setupAtomViewerPane() {
        if (this.atomsViewerPane == null) {
            return;
        }

        // ENTER in the viewer advances the sequencer to its next operation.
        this.atomsViewer.prependOnKeyPressed((KeyEvent event) -> {
            // ENTER is consumed even when there is no sequencer, so it never goes on to other
            // handlers.
            if (event != null) {
                if (event.getCode() == KeyCode.ENTER) {
                    if (this.sequencer != null) {
                        this.sequencer.nextOperation();
                    }
                    event.consume();
                }
            }
        });

        this.atomsViewer.bindSceneTo(this.atomsViewerPane);
        this.atomsViewerPane.setCenter(this.atomsViewer);

        if (this.atomsViewerBase != null) {
            // The icon is added to the StackPane after its existing children, so it is drawn above
            // them.
            NLFXModelerIcon icon = new NLFXModelerIcon("Polymer", "Model");
            this.atomsViewerBase.getChildren().add(icon);
        }
    }

    private void setupSequencerPane() {
        if (this.sequencerPane == null) {
            return;
        }

        Node sequencerNode = null;
        try {
            // The sequencer works on the same modeler and design objects as this controller and
            // its viewer.
            this.sequencer = new NLFXSequencer(this.projectController, this.modeler, this.atomsViewer.getDesign());
            sequencerNode = this.sequencer.getNode();

        } catch (IOException e) {
            // A placeholder label fills the pane so the screen still opens; if the constructor
            // threw, the sequencer field stays null.
            sequencerNode = new Label("ERROR: cannot show NLFXSequencer.");
            e.printStackTrace();
        }

        if (sequencerNode != null) {
            this.sequencerPane.setCenter(sequencerNode);
        }
    }

    private void setupSplitPane() {
        if (this.splitPane == null) {
            return;
        }

        this.splitPane.setDividerPosition(0, SPLIT_SIZE);
    }
}
