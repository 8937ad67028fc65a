/*
 * Edits an interface model between two slabs. Enter in the strain, gap, shift or vacuum field
 * passes the parsed value to the InterfaceModeler. adjustLattices reads the strain and searches
 * for common supercells, and matchSurface runs searchSurface on a daemon thread and applies the
 * gap and shifts it finds back on the FX thread. The matching flag disables adjusting, matching
 * and finishing while a search runs. Each result is also put in matchingResults, where
 * waitMatching lets a caller off the FX thread wait for it. The finish button reflects the
 * interface into the modeler and leaves through two AppModes.
 */
package jalvazo.app.project.editor.modeler.interfacemodel;

import jalvazo.app.NLFXAppController;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.interfacemodel.InterfaceModeler;
import jalvazo.com.str.SmartFromatter;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller of NLFXInterfaceEditor.fxml: the acceptable strain and the adjusting of the lattices,
 * the surface matching (on a worker thread) that sets the gap and the shift of the upper slab, the
 * vacuum width, and the finish button '\u2191' that writes the interface into the modeler two
 * AppModes up (past the dual-slabs viewer).
 */
public class NLFXInterfaceEditorController extends NLFXAppController {

    /**
     * CSS drop shadow put on the finish button while the Autopilot batch runs manually.
     */
    private static final String ENHANCED_STYLE = "-fx-effect: dropshadow(gaussian, orangered, 10.0, 0.6, 0.0em, 0.0em)";

    private NLFXProjectController projectController;

    private InterfaceModeler modeler;

    private NLFXInterfaceEditorDriver driver;

    /**
     * Written only on the FX thread: by matchSurface and by the runLater task that ends the
     * matching.
     */
    private boolean matching;

    /**
     * Unbounded, so offer always succeeds; it is cleared whenever older results must not answer a
     * later waitMatching.
     */
    private BlockingQueue<Boolean> matchingResults;

    @FXML
    Button finishButton;

    @FXML
    TextField strainField;

    @FXML
    Button adjustButton;

    @FXML
    Button matchButton;

    @FXML
    private TextField gapField;

    @FXML
    private TextField shiftField1;

    @FXML
    private TextField shiftField2;

    @FXML
    TextField vacuumField;

    @FXML
    private Label messageLabel;

    public NLFXInterfaceEditorController(NLFXProjectController projectController, InterfaceModeler modeler) {
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        // May be null, in which case finishInterface reflects the interface without going back.
        this.projectController = projectController;
        this.modeler = modeler;
        this.driver = null;
        this.matching = false;
        this.matchingResults = new LinkedBlockingQueue<Boolean>();
    }

    public InterfaceModeler getModeler() {
        return this.modeler;
    }

    public NLFXInterfaceEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXInterfaceEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the interface built again from the slabs.
     */
    protected void initialize() {
        this.modeler.initialize();
        // Drops results from before the rebuild, so waitMatching waits for a matching of the new
        // interface.
        this.matchingResults.clear();
        this.showValues();
        this.showMessage(null);
        this.updateFinishButton();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.strainField != null) {
            this.strainField.setOnAction(event -> this.readStrain());
        }
        if (this.adjustButton != null) {
            this.adjustButton.setOnAction(event -> this.adjustLattices());
        }
        if (this.matchButton != null) {
            this.matchButton.setOnAction(event -> this.matchSurface());
        }
        if (this.gapField != null) {
            this.gapField.setOnAction(event -> this.setSurface());
        }
        if (this.shiftField1 != null) {
            this.shiftField1.setOnAction(event -> this.setSurface());
        }
        if (this.shiftField2 != null) {
            this.shiftField2.setOnAction(event -> this.setSurface());
        }
        if (this.vacuumField != null) {
            this.vacuumField.setOnAction(event -> {
                try {
                    this.modeler.setVacuum(Double.parseDouble(getText(this.vacuumField)));
                    this.showMessage(null);
                } catch (NumberFormatException e) {
                    this.showMessage("Invalid number: " + e.getMessage());
                }
            });
        }
        if (this.finishButton != null) {
            this.finishButton.setOnAction(event -> this.finishInterface());
        }

        // Fills the fields from the modeler and sets the finish button before the editor is first
        // shown.
        this.initialize();
    }

    private void showValues() {
        double[] shift = this.modeler.getShift();
        // The strain is held as a fraction and shown in percent, so 0.02 appears as 2.
        setText(this.strainField, 100.0 * this.modeler.getStrain());
        setText(this.gapField, this.modeler.getGap());
        setText(this.shiftField1, shift[0]);
        setText(this.shiftField2, shift[1]);
        setText(this.vacuumField, this.modeler.getVacuum());
    }

    private void showMessage(String message) {
        if (this.messageLabel != null) {
            this.messageLabel.setText(message);
        }
    }

    /**
     * The strain field is in percent.
     */
    private boolean readStrain() {
        try {
            // Example: "2" in the field sets a strain of 0.02.
            this.modeler.setStrain(0.01 * Double.parseDouble(getText(this.strainField)));
            this.showMessage(null);
            return true;
        } catch (NumberFormatException e) {
            this.showMessage("Invalid number: " + e.getMessage());
            return false;
        }
    }

    private void adjustLattices() {
        if (!this.readStrain()) {
            return;
        }

        // a matching before the adjusting is of no use to anyone waiting for one
        this.matchingResults.clear();

        if (this.modeler.adjustLattices()) {
            int[] numCells = this.modeler.getNumCells();
            // numCells[0] belongs to the lower slab and numCells[1] to the upper; the mismatch is
            // turned into percent the same way as the strain.
            this.showMessage("Supercells of " + numCells[0] + " (lower) and " + numCells[1] + " (upper) cells, strain = "
                    + SmartFromatter.formatDouble(100.0 * this.modeler.getMismatch()) + " %");
        } else {
            this.showMessage("No common supercell within the strain.");
        }

        // The fields are read back from the modeler after either outcome, and the finish button
        // follows isToReflect.
        this.showValues();
        this.updateFinishButton();
    }

    private void setSurface() {
        try {
            // All three fields are parsed before setSurface is called, so one bad number leaves
            // the gap and shifts unchanged.
            this.modeler.setSurface(Double.parseDouble(getText(this.gapField)), Double.parseDouble(getText(this.shiftField1)),
                    Double.parseDouble(getText(this.shiftField2)));
            this.showMessage(null);
        } catch (NumberFormatException e) {
            this.showMessage("Invalid number: " + e.getMessage());
        }
    }

    /**
     * Starts the surface matching on a worker thread; its result is applied on the FX thread and
     * then handed to waitMatching.
     */
    private void matchSurface() {
        // A click while a search runs does nothing, so at most one worker thread runs per editor.
        if (this.matching) {
            return;
        }

        this.matchingResults.clear();
        this.setMatching(true);
        this.showMessage("Matching the surfaces ...");

        Thread thread = new Thread(() -> {
            // The array is read as the gap and the two shifts, in setSurface's order; null counts
            // as a failed matching.
            double[] surface = this.modeler.searchSurface();
            // setSurface and every control are touched only inside this FX-thread task, never from
            // the worker.
            Platform.runLater(() -> {
                boolean status = surface != null && this.modeler.setSurface(surface[0], surface[1], surface[2]);
                this.setMatching(false);
                this.showValues();
                this.showMessage(status ? "The surfaces are matched." : "The surfaces cannot be matched.");
                System.out.println("[Interface] surface matching: " + status);
                // Offered last, so a caller blocked in waitMatching wakes only after the fields
                // and message already show the result.
                this.matchingResults.offer(status);
            });
        });
        // A daemon thread does not keep the JVM running if the application exits during a search.
        thread.setDaemon(true);
        thread.start();
    }

    private void setMatching(boolean matching) {
        this.matching = matching;
        if (this.adjustButton != null) {
            this.adjustButton.setDisable(matching);
        }
        if (this.matchButton != null) {
            this.matchButton.setDisable(matching);
        }

        this.updateFinishButton();
    }

    boolean isMatching() {
        return this.matching;
    }

    /**
     * Blocks (off the FX thread) until a surface matching started after the latest adjusting
     * ends.
     * @return true when it succeeded
     */
    boolean waitMatching() {
        try {
            // Must not be called on the FX thread: the result is queued by a Platform.runLater
            // task, which could not run while that thread blocks here. An interrupt returns false.
            return this.matchingResults.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * '\u2191' is enabled when an interface is built and no matching runs; it is highlighted while
     * the Autopilot runs manually.
     */
    void updateFinishButton() {
        if (this.finishButton == null) {
            return;
        }

        // Example: while a matching runs, or while isToReflect is false, the button stays
        // disabled.
        this.finishButton.setDisable(this.matching || !this.modeler.isToReflect());
        this.finishButton.setStyle(NLFXAutopilot.getInstance().isBatchRunningManually() ? ENHANCED_STYLE : "");
    }

    /**
     * Writes the interface into the modeler's cell and goes back two AppModes, past the
     * dual-slabs viewer, without their questions.
     */
    private void finishInterface() {
        this.modeler.reflect();
        System.out.println("[Interface] interface model finished");

        if (this.projectController != null) {
            // setOnAppModeBacking(null) is repeated before each goBackAppMode, so neither step
            // runs a backing handler.
            for (int i = 0; i < 2; i++) {
                this.projectController.setOnAppModeBacking(null);
                this.projectController.goBackAppMode();
            }
        }

        if (NLFXAutopilot.getInstance().isBatchRunningManually()) {
            // Reports a successful step to the Autopilot only after the AppModes have been left.
            NLFXAutopilot.getInstance().restartBatchManually(new NLFXAutopilotResult(true));
        }
    }

    private static void setText(TextField textField, double value) {
        if (textField != null) {
            textField.setText(SmartFromatter.formatDouble(value));
        }
    }

    private static String getText(TextField textField) {
        String text = textField == null ? null : textField.getText();
        // Never returns null; a null field gives "", which fails to parse with a
        // NumberFormatException like any bad text.
        return text == null ? "" : text.trim();
    }
}
