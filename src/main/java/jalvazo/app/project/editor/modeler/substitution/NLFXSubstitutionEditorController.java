/*
 * Replaces atoms of one element with another through the SubstitutionModeler. The amount comes
 * either as a whole number of atoms or as a fraction, depending on the selected radio button. The
 * run button reads the fields, calls the matching substitute overload and shows how many atoms
 * changed. Both the FXML initialization and a later re-show restore the defaults, which select the
 * fraction 1.0.
 */
package jalvazo.app.project.editor.modeler.substitution;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Controller of NLFXSubstitutionEditor.fxml: the source element (blank or "*": any), the element
 * replacing it, and the amount, a number of atoms or a fraction of them (default: all of them).
 */
public class NLFXSubstitutionEditorController extends NLFXAppController {

    private SubstitutionModeler modeler;

    private NLFXSubstitutionEditorDriver driver;

    @FXML
    TextField srcField;

    @FXML
    TextField dstField;

    @FXML
    RadioButton numRadio;

    @FXML
    TextField numField;

    @FXML
    RadioButton rateRadio;

    @FXML
    TextField rateField;

    @FXML
    Button runButton;

    @FXML
    private Label messageLabel;

    public NLFXSubstitutionEditorController(NLFXProjectController projectController, SubstitutionModeler modeler) {
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.driver = null;
    }

    public SubstitutionModeler getModeler() {
        return this.modeler;
    }

    public NLFXSubstitutionEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXSubstitutionEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the working cell is the source cell again, the fields their
     * defaults.
     */
    protected void initialize() {
        // Only the fields are reset here; no substitution runs until Run is pressed.
        this.modeler.initialize();
        this.setDefaults();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.runButton != null) {
            this.runButton.setOnAction(event -> this.runSubstitution());
        }

        this.setDefaults();
    }

    private void setDefaults() {
        if (this.srcField != null) {
            this.srcField.setText("");
        }
        if (this.dstField != null) {
            this.dstField.setText("");
        }
        if (this.numField != null) {
            this.numField.setText("1");
        }
        if (this.rateField != null) {
            this.rateField.setText("1.0");
        }
        if (this.rateRadio != null) {
            // The fraction is selected by default, with 1.0, so a plain Run uses the fraction
            // overload with 1.0.
            this.rateRadio.setSelected(true);
        }
        if (this.messageLabel != null) {
            this.messageLabel.setText("");
        }
    }

    private void runSubstitution() {
        String srcElem = getText(this.srcField);
        String dstElem = getText(this.dstField);

        String message = null;
        // Only the target element is required; a blank source is passed on as "", and the message
        // shows it as ANY_ELEMENT.
        if (dstElem.isEmpty()) {
            message = "Set the element to substitute with.";
        } else {
            try {
                int numAtoms = 0;
                // When the number radio is missing or not selected, the fraction field is used.
                if (this.numRadio != null && this.numRadio.isSelected()) {
                    // parseInt rejects decimals, so "2.5" in the number field is reported as an
                    // invalid number.
                    numAtoms = this.modeler.substitute(srcElem, dstElem, Integer.parseInt(getText(this.numField)));
                } else {
                    numAtoms = this.modeler.substitute(srcElem, dstElem, Double.parseDouble(getText(this.rateField)));
                }
                // The count is whatever substitute returned, so the message reports the atoms the
                // modeler actually replaced.
                message = numAtoms + " atoms: " + (srcElem.isEmpty() ? SubstitutionModeler.ANY_ELEMENT : srcElem)
                        + " -> " + dstElem;
            } catch (NumberFormatException e) {
                message = "Invalid number: " + e.getMessage();
            }
        }

        if (this.messageLabel != null) {
            this.messageLabel.setText(message);
        }
    }

    /**
     * @return the field's trimmed text, "" for no field
     */
    static String getText(TextField textField) {
        // A null field or null text gives "", which the blank-source and missing-target checks
        // rely on.
        String text = textField == null ? null : textField.getText();
        return text == null ? "" : text.trim();
    }
}
