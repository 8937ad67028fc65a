/*
 * Runs one lattice defect per click of runButton: runLatticeDefect reads the element, takes either
 * the count or the rate depending on which radio is selected, asks the modeler to remove atoms and
 * shows how many were removed. setDefaults is shared by the FXML initialize and the reset
 * initialize, so a reopened editor looks the same as a new one.
 */
package jalvazo.app.project.editor.modeler.defect;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.defect.DefectModeler;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Controller of NLFXDefectEditor.fxml: the element whose atoms become voids (blank or "*": any)
 * and the amount, a number of atoms or a fraction of them (default: one atom).
 */
public class NLFXDefectEditorController extends NLFXAppController {

    private DefectModeler modeler;

    private NLFXDefectEditorDriver driver;

    @FXML
    TextField elemField;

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

    /**
     * Only the modeler is checked; projectController may be null.
     */
    public NLFXDefectEditorController(NLFXProjectController projectController, DefectModeler modeler) {
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.driver = null;
    }

    public DefectModeler getModeler() {
        return this.modeler;
    }

    public NLFXDefectEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXDefectEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the working cell is the source cell again, the fields their
     * defaults.
     */
    protected void initialize() {
        this.modeler.initialize();
        this.setDefaults();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.runButton != null) {
            this.runButton.setOnAction(event -> this.runLatticeDefect());
        }

        this.setDefaults();
    }

    /**
     * Defaults: any element, a count of 1, a rate of 0.1, the count radio selected and no message.
     */
    private void setDefaults() {
        if (this.elemField != null) {
            this.elemField.setText("");
        }
        if (this.numField != null) {
            this.numField.setText("1");
        }
        if (this.rateField != null) {
            this.rateField.setText("0.1");
        }
        if (this.numRadio != null) {
            this.numRadio.setSelected(true);
        }
        if (this.messageLabel != null) {
            this.messageLabel.setText("");
        }
    }

    private void runLatticeDefect() {
        String element = getText(this.elemField);

        String message = null;
        try {
            int numAtoms = 0;
            // The rate path is taken only when a rate radio exists and is selected; otherwise the
            // count field is used.
            if (this.rateRadio != null && this.rateRadio.isSelected()) {
                numAtoms = this.modeler.removeAtoms(element, Double.parseDouble(getText(this.rateField)));
            } else {
                numAtoms = this.modeler.removeAtoms(element, Integer.parseInt(getText(this.numField)));
            }
            // A blank element is shown as SubstitutionModeler.ANY_ELEMENT; removing three Fe atoms
            // reads "3 atoms: Fe -> Void".
            message = numAtoms + " atoms: " + (element.isEmpty() ? SubstitutionModeler.ANY_ELEMENT : element) + " -> Void";
        } catch (NumberFormatException e) {
            // The exception text names the bad input, such as For input string: "x" from
            // Integer.parseInt("x"); removeAtoms is not called, because parsing happens before the
            // call.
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
        // Never returns null, so the element can be tested with isEmpty without a null check.
        String text = textField == null ? null : textField.getText();
        return text == null ? "" : text.trim();
    }
}
