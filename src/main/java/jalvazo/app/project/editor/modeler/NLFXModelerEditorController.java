/*
 * Turns each button, slider and field of the modeler editor into one call on the Modeler and keeps
 * the view in step with the modeler's working cell. Every button goes through onAction, which runs
 * the operation, records through setRefused whether it returned false, puts the translation
 * sliders back to zero and refreshes the lattice fields and atom count. The modeler's update
 * callback and any change of scene refresh the view as well. The extended-modeler buttons only
 * open another modeler on the cell taken at initialize, so they never count as refused. The
 * refused flag and the lazily built driver let a NLFXModelerEditorDriver run the same actions and
 * read their outcome.
 */
package jalvazo.app.project.editor.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.Modeler;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionAction;
import jalvazo.app.project.viewer.modeler.defect.DefectAction;
import jalvazo.app.project.viewer.modeler.dualslabs.DualSlabsAction;
import jalvazo.app.project.viewer.modeler.packmol.PackmolAction;
import jalvazo.app.project.viewer.modeler.polymer.PolymerAction;
import jalvazo.app.project.viewer.modeler.slabmodel.SlabAction;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionAction;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.com.str.SmartFromatter;
import jalvazo.spacegroup.SpaceGroup;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

/**
 * Controller of NLFXModelerEditor.fxml, the editor of the main modeler: each control runs one
 * operation of the modeler on its working cell; the buttons of the extended modelers open them on
 * that cell.
 */
public class NLFXModelerEditorController extends NLFXAppController {

    /**
     * Keeps the symmetry tolerance (Angstrom) of the crystal operations for later runs.
     */
    public static final class CrystalInitializer {
        /**
         * Read by the primitive, standard and symmetric buttons at each click, so a value set
         * through getCrystalInitializer applies to the next click without rebuilding the editor.
         */
        private double symmetricThreshold = SpaceGroup.DEFAULT_TOLERANCE;

        public double getSymmetricThreshold() {
            return this.symmetricThreshold;
        }

        public void setSymmetricThreshold(double symmetricThreshold) {
            this.symmetricThreshold = symmetricThreshold;
        }
    }

    private NLFXProjectController projectController;

    private Modeler modeler;

    private NLFXModelerEditorDriver driver;

    private CrystalInitializer crystalInitializer;

    /**
     * True only while resetSliders moves the sliders to zero, so the value listeners skip the
     * translation those moves would otherwise cause.
     */
    private boolean resettingSliders;

    /**
     * Outcome of the latest button or lattice-vector field action; it stays until the next action
     * overwrites it.
     */
    private boolean refused;

    @FXML
    private Button reflectButton;

    @FXML
    private Button initButton;

    @FXML
    private Button undoButton;

    @FXML
    private Button redoButton;

    @FXML
    private TabPane tabPane;

    @FXML
    Tab cellTab, latticeTab, atomsTab, crystalTab, slabTab, moleculeTab;

    @FXML
    Slider transSlider1, transSlider2, transSlider3;

    @FXML
    TextField scaleField1, scaleField2, scaleField3;

    @FXML
    Button superCellButton;

    @FXML
    Button invButton1, invButton2, invButton3;

    @FXML
    Button swapButton1, swapButton2, swapButton3;

    @FXML
    TextField aVecField1, aVecField2, aVecField3, bVecField1, bVecField2, bVecField3, cVecField1, cVecField2, cVecField3;

    @FXML
    ToggleButton lattVecToggle;

    @FXML
    Button lattVecButton;

    @FXML
    ToggleButton superLattToggle;

    @FXML
    TextField aScaleField1, aScaleField2, aScaleField3, bScaleField1, bScaleField2, bScaleField3, cScaleField1, cScaleField2, cScaleField3;

    @FXML
    Button superLattButton;

    @FXML
    Label atomsLabel;

    @FXML
    Button primitiveButton, standardButton, symmetricButton, orthorhombicButton, hexagonalButton;

    @FXML
    Button substitutionButton, defectButton;

    @FXML
    TextField millerField1, millerField2, millerField3;

    @FXML
    Button slabButton, primSlabButton, upsidedownButton, vacuumButton, adsorptionButton, interfaceButton;

    @FXML
    Button packmolButton, polymerButton;

    public NLFXModelerEditorController(NLFXProjectController projectController, Modeler modeler) {
        // A constructor must call super before any other statement, so the null test sits in the
        // argument and the explicit checks come after it.
        super(projectController == null ? null : projectController.getMainController());

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.projectController = projectController;
        this.modeler = modeler;
        this.driver = null;
        this.crystalInitializer = new CrystalInitializer();
        this.resettingSliders = false;
        this.refused = false;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Taken once, so every extended modeler opened below gets this Cell object, while refresh
        // reads modeler.getCell() anew each time.
        Cell cell = this.modeler.getCell();

        // reflect and initialize return nothing, so these two buttons are always reported as
        // accepted.
        this.onAction(this.reflectButton, () -> {
            this.modeler.reflect();
            return true;
        });
        this.onAction(this.initButton, () -> {
            this.modeler.initialize();
            return true;
        });
        this.onAction(this.undoButton, () -> this.modeler.undo());
        this.onAction(this.redoButton, () -> this.modeler.redo());

        this.setupTranslation(this.transSlider1, 0);
        this.setupTranslation(this.transSlider2, 1);
        this.setupTranslation(this.transSlider3, 2);
        // A non-integer in any scale field gives null counts, which short-circuits to false:
        // superCell is not called and the click counts as refused.
        this.onAction(this.superCellButton, () -> {
            int[] counts = this.toIntegers(this.scaleField1, this.scaleField2, this.scaleField3);
            return counts != null && this.modeler.superCell(counts[0], counts[1], counts[2]);
        });
        this.onAction(this.invButton1, () -> this.modeler.invertAxis(0));
        this.onAction(this.invButton2, () -> this.modeler.invertAxis(1));
        this.onAction(this.invButton3, () -> this.modeler.invertAxis(2));
        // Each swap button exchanges one pair of axes: button 1 swaps a and b, button 2 swaps a
        // and c, button 3 swaps b and c.
        this.onAction(this.swapButton1, () -> this.modeler.swapAxes(0, 1));
        this.onAction(this.swapButton2, () -> this.modeler.swapAxes(0, 2));
        this.onAction(this.swapButton3, () -> this.modeler.swapAxes(1, 2));

        // Enter in any of the nine fields submits all nine at once as one lattice.
        for (TextField vecField : this.listVecFields()) {
            this.onAction(vecField, () -> this.applyLatticeVectors());
        }
        if (this.lattVecToggle != null) {
            // Starts selected unless the cell carries the MOLECULE property; its state is the
            // second argument of setLatticeVectors and is read at each Enter.
            this.lattVecToggle.setSelected(!cell.booleanProperty(CellProperty.MOLECULE));
        }
        this.onAction(this.lattVecButton, () -> this.modeler.refineCell());
        if (this.superLattToggle != null) {
            this.superLattToggle.selectedProperty().addListener(o -> this.enableSuperLattice());
        }
        // Sets the first enabled state, since the listener above fires only on later toggles.
        this.enableSuperLattice();
        this.onAction(this.superLattButton, () -> {
            // The nine scale fields become the rows of a 3x3 matrix in the order a, b, c, so
            // bScaleField3 (index 5) lands at row 1, column 2.
            int[] values = this.toIntegers(this.listScaleFields());
            return values != null && this.modeler.superLattice(new int[][] {
                    { values[0], values[1], values[2] }, { values[3], values[4], values[5] }, { values[6], values[7], values[8] } });
        });

        this.onAction(this.primitiveButton, () -> this.modeler.primitiveCell(this.crystalInitializer.getSymmetricThreshold()));
        this.onAction(this.standardButton, () -> this.modeler.standardCell(this.crystalInitializer.getSymmetricThreshold()));
        this.onAction(this.symmetricButton, () -> this.modeler.symmetricCell(this.crystalInitializer.getSymmetricThreshold()));
        this.onAction(this.orthorhombicButton, () -> this.modeler.orthorhombicCell());
        this.onAction(this.hexagonalButton, () -> this.modeler.hexagonalCell());
        this.onAction(this.substitutionButton, () -> this.openExtension(() -> new SubstitutionAction(cell, this.projectController).showModeler()));
        this.onAction(this.defectButton, () -> this.openExtension(() -> new DefectAction(cell, this.projectController).showModeler()));

        // The Miller indices are checked before the slab modeler opens; one non-integer field
        // keeps it closed and marks the click refused.
        this.onAction(this.slabButton, () -> {
            int[] miller = this.toIntegers(this.millerField1, this.millerField2, this.millerField3);
            return miller != null && this.openExtension(() -> new SlabAction(cell, this.projectController, miller).showModeler());
        });
        this.onAction(this.primSlabButton, () -> this.modeler.primitiveSlab());
        this.onAction(this.upsidedownButton, () -> this.modeler.upsideDownSlab());
        // Counts as refused when showSlabVacuumDialog returns null.
        this.onAction(this.vacuumButton, () -> this.modeler.showSlabVacuumDialog() != null);
        this.onAction(this.adsorptionButton, () -> this.openExtension(() -> new AdsorptionAction(cell, this.projectController).showModeler()));
        this.onAction(this.interfaceButton, () -> this.openExtension(() -> new DualSlabsAction(cell, this.projectController).showDualSlabs()));
        this.onAction(this.packmolButton, () -> this.openExtension(() -> new PackmolAction(cell, this.projectController).showModeler()));
        this.onAction(this.polymerButton, () -> this.openExtension(() -> new PolymerAction(cell, this.projectController).showModeler()));

        // Slider moves call translateCell without refreshing, so this callback is what brings the
        // fields up to date after them.
        this.modeler.setOnUpdated(() -> this.refresh());
        if (this.tabPane != null) {
            // back from an extended modeler, which may have changed the cell
            this.tabPane.sceneProperty().addListener((o, oldScene, newScene) -> this.refresh());
        }
        // Fills the fields from the cell before the user first sees the editor.
        this.refresh();
    }

    /**
     * After the operation the editor shows the cell, with the translation sliders at zero.
     */
    private void onAction(Button button, Operation operation) {
        if (button != null) {
            button.setOnAction(event -> {
                // setRefused runs first, so its alert and the flag the driver reads belong to this
                // operation, even though the sliders and fields are reset afterwards.
                this.setRefused(button.getText(), !operation.operate());
                // Zeroing the sliders lets the next slider move count from the new cell; without
                // resettingSliders, this reset would translate the atoms back by the old slider
                // values.
                this.resetSliders();
                this.refresh();
            });
        }
    }

    private void onAction(TextField textField, Operation operation) {
        if (textField != null) {
            // Only the refused flag is set here; applyLatticeVectors refreshes the fields itself
            // once the lattice has been parsed.
            textField.setOnAction(event -> this.setRefused("Lattice vectors", !operation.operate()));
        }
    }

    /**
     * An operation that refused its input (or failed) is shown without waiting; the driver reads it.
     */
    private void setRefused(String name, boolean refused) {
        this.refused = refused;
        if (!refused) {
            return;
        }

        // show() returns at once instead of waiting for the alert to close, so the rest of the
        // click handler runs with the alert still open.
        System.out.println("[Modeler] " + name + ": the model is not changed.");
        Alert alert = new Alert(AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(name + ": the model is not changed.");
        alert.show();
    }

    /**
     * @return true when the last operation refused its input and left the model as it was
     */
    boolean isRefused() {
        return this.refused;
    }

    @FunctionalInterface
    private static interface Operation {
        public abstract boolean operate();
    }

    /**
     * The slider moves the atoms along the axis by its change (fractional coordinate).
     */
    private void setupTranslation(Slider slider, int axis) {
        if (slider == null) {
            return;
        }

        // Translates by the change, not by the position: a slider moving from 0.10 to 0.25 on axis
        // 1 calls translateCell(0, 0.15, 0), and moving back to 0.10 undoes it.
        slider.valueProperty().addListener((o, oldValue, newValue) -> {
            if (!this.resettingSliders) {
                double[] delta = new double[3];
                delta[axis] = newValue.doubleValue() - oldValue.doubleValue();
                this.modeler.translateCell(delta[0], delta[1], delta[2]);
            }
        });
    }

    void resetSliders() {
        this.resettingSliders = true;
        for (Slider slider : new Slider[] { this.transSlider1, this.transSlider2, this.transSlider3 }) {
            if (slider != null) {
                slider.setValue(0.0);
            }
        }
        this.resettingSliders = false;
    }

    /**
     * The extended modeler stores the working cell on the viewer, one step of the modeler's undo.
     */
    private boolean openExtension(Runnable opening) {
        // Always reports success, because the outcome belongs to the extended modeler that opens,
        // so the click never counts as refused.
        opening.run();
        return true;
    }

    private boolean applyLatticeVectors() {
        TextField[] vecFields = this.listVecFields();
        double[][] lattice = new double[3][3];
        // Field i fills row i / 3, column i % 3; with the a, b, c order of listVecFields, field 4
        // (bVecField2) goes to lattice[1][1].
        for (int i = 0; i < vecFields.length; i++) {
            String text = vecFields[i] == null ? null : vecFields[i].getText();
            text = text == null ? null : text.trim();
            try {
                // Double.parseDouble throws NullPointerException for null text, hence both
                // exceptions are caught; one bad field leaves the whole lattice unapplied and
                // returns false.
                lattice[i / 3][i % 3] = Double.parseDouble(text);
            } catch (NumberFormatException | NullPointerException e) {
                System.out.println("[Modeler] not a lattice vector: " + text);
                return false;
            }
        }

        // When the layout has no toggle, the second argument is true.
        boolean status = this.modeler.setLatticeVectors(lattice, this.lattVecToggle == null || this.lattVecToggle.isSelected());
        this.refresh();
        return status;
    }

    private void enableSuperLattice() {
        // The fields stay enabled when there is no toggle; they are disabled only while a present
        // toggle is off.
        boolean disable = this.superLattToggle != null && !this.superLattToggle.isSelected();
        for (TextField scaleField : this.listScaleFields()) {
            if (scaleField != null) {
                scaleField.setDisable(disable);
            }
        }

        if (this.superLattButton != null) {
            this.superLattButton.setDisable(disable);
        }
    }

    /**
     * @return the integers of the fields, or null when one is not an integer
     */
    private int[] toIntegers(TextField... textFields) {
        int[] values = new int[textFields.length];
        for (int i = 0; i < textFields.length; i++) {
            String text = textFields[i] == null ? null : textFields[i].getText();
            text = text == null ? null : text.trim();
            try {
                // Integer.parseInt throws NumberFormatException for null as well as for text such
                // as "2.5", so a null field also yields null.
                values[i] = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                System.out.println("[Modeler] not an integer: " + text);
                return null;
            }
        }

        return values;
    }

    /**
     * The order a1..a3, b1..b3, c1..c3 is what the i / 3, i % 3 mapping in refresh and
     * applyLatticeVectors relies on.
     */
    private TextField[] listVecFields() {
        return new TextField[] { this.aVecField1, this.aVecField2, this.aVecField3, this.bVecField1, this.bVecField2,
                this.bVecField3, this.cVecField1, this.cVecField2, this.cVecField3 };
    }

    private TextField[] listScaleFields() {
        return new TextField[] { this.aScaleField1, this.aScaleField2, this.aScaleField3, this.bScaleField1,
                this.bScaleField2, this.bScaleField3, this.cScaleField1, this.cScaleField2, this.cScaleField3 };
    }

    /**
     * Shows the working cell's lattice vectors and number of atoms.
     */
    private void refresh() {
        Cell cell = this.modeler.getCell();
        double[][] lattice = cell.copyLattice();
        TextField[] vecFields = this.listVecFields();
        for (int i = 0; i < vecFields.length; i++) {
            if (vecFields[i] != null) {
                // Uses the same row and column mapping as applyLatticeVectors, so pressing Enter
                // on unchanged fields resubmits the lattice as shown.
                vecFields[i].setText(SmartFromatter.formatDouble(lattice[i / 3][i % 3]));
            }
        }

        if (this.atomsLabel != null) {
            this.atomsLabel.setText("Number of atoms: " + cell.numAtoms());
        }
    }

    public NLFXModelerEditorDriver getDriver() {
        // Built on first request and reused afterwards, so all callers share one driver.
        if (this.driver == null) {
            this.driver = new NLFXModelerEditorDriver(this);
        }

        return this.driver;
    }

    public Modeler getModeler() {
        return this.modeler;
    }

    public CrystalInitializer getCrystalInitializer() {
        return this.crystalInitializer;
    }

    public TabPane getTabPane() {
        return this.tabPane;
    }

    public Button getReflectButton() {
        return this.reflectButton;
    }

    public Button getInitButton() {
        return this.initButton;
    }

    public Button getUndoButton() {
        return this.undoButton;
    }

    public Button getRedoButton() {
        return this.redoButton;
    }
}
