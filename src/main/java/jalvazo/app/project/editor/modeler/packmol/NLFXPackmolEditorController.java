/*
 * Lets the user build a list of species in the PackmolModeler and pack them into the cell. A
 * molecule is read from a file chooser, or set by the driver, into the molecule and moleculeName
 * fields. The amount and unit are then turned into a molecule count, which is added to the
 * modeler's list. Packing runs in the modeler and reports back through a callback, which restores
 * the buttons and passes the result once to the driver's onPacked. Every FXML control is
 * null-checked, so a layout without a control still works.
 */
package jalvazo.app.project.editor.modeler.packmol;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler.OnPacked;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.reader.AtomsReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Controller of NLFXPackmolEditor.fxml: a molecule read from a file, its amount (a number of
 * molecules, a density in g/cm3 or a concentration in mol/L) added to the list of species, and the
 * packing of the listed species into the cell, which can be stopped.
 */
public class NLFXPackmolEditorController extends NLFXAppController {

    /**
     * These three unit strings are the combo items, and addMolecule compares them by equality, so
     * the driver must pass exactly these values.
     */
    static final String UNIT_NUMBER = "molecules";

    static final String UNIT_DENSITY = "g/cm3";

    static final String UNIT_MOLAR = "mol/L";

    private PackmolModeler modeler;

    private NLFXPackmolEditorDriver driver;

    /**
     * Holds the species that the next Add uses; it stays set after adding, so Add can be pressed
     * again with a new amount.
     */
    private Cell molecule;

    private String moleculeName;

    /**
     * Called once when the next packing ends (set by the driver).
     */
    OnPacked onPacked;

    @FXML
    Button molButton;

    @FXML
    private Label molLabel;

    @FXML
    TextField amountField;

    @FXML
    ComboBox<String> unitCombo;

    @FXML
    Button addButton;

    @FXML
    private ListView<String> molList;

    @FXML
    Button clearButton;

    @FXML
    Button packButton;

    @FXML
    Button stopButton;

    @FXML
    private Label messageLabel;

    public NLFXPackmolEditorController(NLFXProjectController projectController, PackmolModeler modeler) {
        // A null project controller is allowed, but a null modeler is rejected below, because
        // every handler uses it.
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.driver = null;
        this.molecule = null;
        this.moleculeName = null;
        this.onPacked = null;
    }

    PackmolModeler getModeler() {
        return this.modeler;
    }

    public NLFXPackmolEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXPackmolEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the working cell is the source cell again, with no species listed.
     */
    void initialize() {
        // The modeler is reset before its species list is cleared, and then the list view is
        // refreshed to show the empty list.
        this.modeler.initialize();
        this.modeler.clearMolecules();
        this.showMolecules("");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.molButton != null) {
            this.molButton.setOnAction(event -> this.chooseMolecule());
        }

        if (this.amountField != null) {
            this.amountField.setText("1.0");
        }

        if (this.unitCombo != null) {
            this.unitCombo.getItems().addAll(UNIT_NUMBER, UNIT_DENSITY, UNIT_MOLAR);
            // g/cm3 is the initial unit, so the default amount of 1.0 means 1.0 g/cm3.
            this.unitCombo.setValue(UNIT_DENSITY);
        }

        if (this.addButton != null) {
            this.addButton.setOnAction(event -> this.addMolecule());
        }

        if (this.clearButton != null) {
            this.clearButton.setOnAction(event -> {
                this.modeler.clearMolecules();
                this.showMolecules("");
            });
        }

        if (this.packButton != null) {
            this.packButton.setOnAction(event -> this.packMolecules());
        }

        if (this.stopButton != null) {
            this.stopButton.setOnAction(event -> this.modeler.stopPacking());
            // Stop starts disabled and is enabled only while a packing runs.
            this.stopButton.setDisable(true);
        }

        this.showMolecules("");
    }

    private void showMolecules(String message) {
        if (this.molList != null) {
            // The list view is always rebuilt from the modeler's list, so the view never keeps
            // entries of its own.
            this.molList.getItems().setAll(this.modeler.listMolecules());
        }
        if (this.messageLabel != null) {
            this.messageLabel.setText(message);
        }
    }

    /**
     * The molecule to add next, as if read from a file.
     */
    void setMolecule(Cell molecule, String name) {
        this.molecule = molecule;
        // The name is trimmed, and null stays null, which shows as an empty label.
        this.moleculeName = name == null ? null : name.trim();
        if (this.molLabel != null) {
            this.molLabel.setText(this.moleculeName == null ? "" : this.moleculeName);
        }
    }

    private void chooseMolecule() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Molecule");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Molecule", "*.xyz", "*.sdf", "*.mol", "*.cif"));
        // When the button is not yet in a scene, the dialog opens with no owner window.
        File file = fileChooser.showOpenDialog(this.molButton.getScene() == null ? null : this.molButton.getScene().getWindow());
        if (file == null) {
            return;
        }

        try {
            AtomsReader reader = AtomsReader.getInstance(file);
            Cell cell = reader.readCell();
            reader.close();
            // The regex removes only the last extension, so "water.xyz" gives "water" and
            // "a.b.sdf" gives "a.b".
            this.setMolecule(cell, file.getName().replaceAll("\\.[^.]*$", ""));
        } catch (IOException e) {
            e.printStackTrace();
            this.showMolecules("Cannot read " + file.getName());
        }
    }

    private void addMolecule() {
        if (this.molecule == null) {
            this.showMolecules("No molecule.");
            return;
        }

        String text = this.amountField == null ? null : this.amountField.getText();
        text = text == null ? null : text.trim();
        String unit = this.unitCombo == null ? UNIT_NUMBER : this.unitCombo.getValue();
        try {
            // Blank or missing text parses as "", which throws NumberFormatException and is
            // reported as an invalid amount.
            double amount = Double.parseDouble(text == null ? "" : text);
            // For molecules the amount is rounded, so 2.6 gives 3; for the other units this count
            // is replaced by the modeler's.
            int count = (int) Math.round(amount);
            if (UNIT_DENSITY.equals(unit)) {
                count = this.modeler.countMolecules(this.molecule, amount);
            } else if (UNIT_MOLAR.equals(unit)) {
                // countMolecules receives the amount negated for mol/L, so its sign tells a
                // concentration from a density.
                count = this.modeler.countMolecules(this.molecule, -amount);
            }

            boolean added = this.modeler.addMolecule(this.molecule, this.moleculeName, count);
            // When the modeler refuses the count, the message shows it, for example "No molecule
            // to add: 0".
            this.showMolecules(added ? "" : "No molecule to add: " + count);
        } catch (NumberFormatException e) {
            this.showMolecules("Invalid amount: " + text);
        }
    }

    private void packMolecules() {
        // This callback runs when a started packing ends, whether it succeeded, failed or was
        // stopped, and it restores the Pack and Stop buttons.
        boolean started = this.modeler.packMolecules(packedResult -> {
            this.packButton.setDisable(false);
            this.stopButton.setDisable(true);
            this.showMolecules(packedResult.isStopped() ? "Stopped." : packedResult.isSucceeded() ? "Packed." : "Packmol failed.");

            OnPacked onPacked = this.onPacked;
            // The field is cleared before the call, so each callback fires once, and any new
            // callback set during the call is not wiped.
            this.onPacked = null;
            if (onPacked != null) {
                onPacked.onPacked(packedResult);
            }
        });

        // The buttons are switched only when packing started; otherwise the callback is not
        // expected and the buttons keep their state.
        if (started) {
            this.packButton.setDisable(true);
            this.stopButton.setDisable(false);
            this.showMolecules("Packing ...");
        } else {
            this.showMolecules("Nothing to pack.");
        }
    }
}
