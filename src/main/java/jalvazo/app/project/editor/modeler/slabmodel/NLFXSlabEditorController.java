/*
 * Cuts a slab with the SlabModeler from a width and a vacuum width entered in two fields. The
 * width is in Angstrom or in layers, chosen by two radio buttons. The radios and Enter on either
 * field call buildSlab, which parses both fields, asks the modeler to cut, and shows either the
 * atom count and c length or an error. Both the FXML initialization and a later re-show reset the
 * fields to their defaults and cut once, so the view always matches a cut made from the current
 * fields.
 */
package jalvazo.app.project.editor.modeler.slabmodel;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.slabmodel.SlabModeler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Controller of NLFXSlabEditor.fxml: the slab width, in Angstrom or in layers, and the vacuum
 * width of the slab cut along the modeler's Miller indices. Enter on a field, or a change of the
 * unit, cuts the slab again.
 */
public class NLFXSlabEditorController extends NLFXAppController {

    private static final String DEFAULT_WIDTH = "10.0";

    private static final String DEFAULT_VACUUM = "10.0";

    private SlabModeler modeler;

    private NLFXSlabEditorDriver driver;

    @FXML
    private Label millerLabel;

    @FXML
    RadioButton angsRadio;

    @FXML
    RadioButton layerRadio;

    @FXML
    TextField widthField;

    @FXML
    TextField vacuumField;

    @FXML
    private Label messageLabel;

    public NLFXSlabEditorController(NLFXProjectController projectController, SlabModeler modeler) {
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.driver = null;
    }

    public SlabModeler getModeler() {
        return this.modeler;
    }

    public NLFXSlabEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXSlabEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the fields their defaults, and the slab cut again from the source
     * cell.
     */
    protected void initialize() {
        // The modeler is reset first, so the cut that follows starts again from the source cell
        // with the default fields.
        this.modeler.initialize();
        this.setDefaults();
        this.buildSlab();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        int[] miller = this.modeler.getMiller();
        // The label is set only for an index with at least three entries; otherwise it keeps its
        // FXML text.
        if (this.millerLabel != null && miller != null && miller.length >= 3) {
            this.millerLabel.setText("Miller Index = (" + miller[0] + " " + miller[1] + " " + miller[2] + ")");
        }

        if (this.angsRadio != null) {
            this.angsRadio.setOnAction(event -> this.buildSlab());
        }
        if (this.layerRadio != null) {
            this.layerRadio.setOnAction(event -> this.buildSlab());
        }
        if (this.widthField != null) {
            this.widthField.setOnAction(event -> this.buildSlab());
        }
        if (this.vacuumField != null) {
            this.vacuumField.setOnAction(event -> this.buildSlab());
        }

        // The defaults are set after the handlers are attached, and then the slab is cut once, so
        // the editor opens with a slab already built.
        this.setDefaults();
        this.buildSlab();
    }

    private void setDefaults() {
        if (this.angsRadio != null) {
            this.angsRadio.setSelected(true);
        }
        if (this.widthField != null) {
            this.widthField.setText(DEFAULT_WIDTH);
        }
        if (this.vacuumField != null) {
            this.vacuumField.setText(DEFAULT_VACUUM);
            // The vacuum field is re-enabled here, undoing any lock set through the driver.
            this.vacuumField.setDisable(false);
        }
    }

    /**
     * Cuts the slab: a width in layers goes to the modeler as a negative number.
     */
    private void buildSlab() {
        String message = null;
        try {
            // The sign is dropped first and then set again by the unit, so "-3" in layers gives -3
            // and "-3" in Angstrom gives 3.
            double width = Math.abs(Double.parseDouble(getText(this.widthField)));
            if (this.layerRadio != null && this.layerRadio.isSelected()) {
                width = -width;
            }

            // Unlike the width, the vacuum is passed with its sign as typed.
            double vacuum = Double.parseDouble(getText(this.vacuumField));
            if (this.modeler.buildSlab(width, vacuum)) {
                // The atom count and c are read from the modeler's cell after a successful cut,
                // and c is shown with three decimals.
                message = this.modeler.getCell().numAtoms() + " atoms, c = " + String.format("%.3f", this.modeler.getCell().getC());
            } else {
                message = "The slab cannot be cut along this Miller index.";
            }
        } catch (NumberFormatException e) {
            message = "Invalid number: " + e.getMessage();
        }

        if (this.messageLabel != null) {
            this.messageLabel.setText(message);
        }
    }

    /**
     * @return the field's trimmed text, "" for no field
     */
    private static String getText(TextField textField) {
        // A null field or null text becomes "", and any other text is trimmed.
        String text = textField == null ? null : textField.getText();
        return text == null ? "" : text.trim();
    }
}
