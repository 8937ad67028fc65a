/*
 * Drives the sequencer's controls. Its buttons add the current model or a model file as a monomer,
 * clear the sequence, or build the chain from the repeat count, all through the polymer modeler,
 * which holds the sequence. After each change, refreshMonomers copies the modeler's list into the
 * list view and enables the build button only when that list is not empty, and showMessage reports
 * refused steps. Every FXML field is checked for null before use, so each control is optional.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.reader.AtomsImporter;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.SilentMode;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.shape.Circle;

/**
 * Controller of NLFXSequencer.fxml: the sequence of monomers (the current model, or models read
 * from files), the number of repeats and the button that builds the chain.
 */
public class NLFXSequencerController extends NLFXAppController {

    /**
     * Put into the repeat field on every initialize, so each call starts again at this count.
     */
    private static final String DEFAULT_REPEATS = "10";

    /**
     * Radius of the coloured dot in front of each monomer in the list.
     */
    private static final double MARK_RADIUS = 6.0;

    private PolymerModeler modeler;

    /**
     * Gives the dot colours; an empty design is made when none is given.
     */
    private Design design;

    @FXML
    ListView<Cell> monomerList;

    @FXML
    Button selfButton;

    @FXML
    Button fileButton;

    @FXML
    Button clearButton;

    @FXML
    TextField repeatField;

    @FXML
    Button buildButton;

    @FXML
    private Label messageLabel;

    public NLFXSequencerController(NLFXProjectController projectController, PolymerModeler modeler, Design design) {
        // A null project controller passes a null main controller to the base class.
        super(projectController == null ? null : projectController.getMainController());

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.design = design == null ? new Design() : design;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.monomerList != null) {
            // Each row shows the monomer's formula and a dot in the design's colour for its first
            // atom's name; empty rows show nothing.
            this.monomerList.setCellFactory(listView -> new ListCell<Cell>() {
                @Override
                protected void updateItem(Cell cell, boolean empty) {
                    super.updateItem(cell, empty);
                    Atom[] atoms = empty || cell == null ? null : cell.listAtoms();
                    this.setText(atoms == null ? null : formula(atoms));
                    this.setGraphic(atoms == null || atoms.length < 1 ? null
                            : new Circle(MARK_RADIUS, NLFXSequencerController.this.design.getColor(atoms[0].getName())));
                }
            });
        }

        if (this.selfButton != null) {
            this.selfButton.setOnAction(event -> this.beSelfMonomer());
        }
        if (this.fileButton != null) {
            this.fileButton.setOnAction(event -> this.chooseMonomer());
        }
        if (this.clearButton != null) {
            this.clearButton.setOnAction(event -> {
                this.modeler.clearMonomers();
                this.refreshMonomers();
            });
        }
        if (this.repeatField != null) {
            // Enter in the repeat field builds the chain, as the build button does.
            this.repeatField.setOnAction(event -> this.buildPolymer());
        }
        if (this.buildButton != null) {
            this.buildButton.setOnAction(event -> this.buildPolymer());
        }

        // Sets the controls from whether the current model can be a monomer, which also fills the
        // list and resets the repeat count.
        this.initialize(this.modeler.canBeSelfMonomer());
    }

    /**
     * e.g. "C2H4": each name with its count (when more than one), in the order of first appearance.
     */
    private static String formula(Atom[] atoms) {
        // The LinkedHashMap keeps the order of first appearance, and null names count as empty.
        // Example: atoms C, H, H, C, H, H give C 2 and H 4, so "C2H4"; a single O gives "O".
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Atom atom : atoms) {
            String name = atom.getName();
            name = name == null ? "" : name.trim();
            counts.merge(name, 1, Integer::sum);
        }

        StringBuilder builder = new StringBuilder();
        counts.forEach((name, count) -> builder.append(name).append(count > 1 ? count.toString() : ""));
        return builder.toString();
    }

    /**
     * The list shows the modeler's sequence again; the build is possible once it holds a monomer.
     */
    private void refreshMonomers() {
        if (this.monomerList != null) {
            // listMonomers returns a new list on each call, so the view never holds the modeler's
            // own list.
            this.monomerList.getItems().setAll(this.modeler.listMonomers());
        }
        if (this.buildButton != null) {
            this.buildButton.setDisable(this.modeler.listMonomers().isEmpty());
        }
    }

    private void showMessage(String message) {
        if (this.messageLabel != null) {
            this.messageLabel.setText(message == null ? "" : message);
        }
    }

    /**
     * @param monomerMode true: the current model can be a monomer
     */
    protected void initialize(boolean monomerMode) {
        if (this.selfButton != null) {
            // The self button is off when the current model is not a molecule, and the message
            // then points to opening one.
            this.selfButton.setDisable(!monomerMode);
        }
        if (this.repeatField != null) {
            this.repeatField.setText(DEFAULT_REPEATS);
        }

        this.refreshMonomers();
        this.showMessage(monomerMode ? null : "Open a molecule as the monomer.");
    }

    protected boolean canBeSelfMonomer() {
        return this.modeler.canBeSelfMonomer();
    }

    /**
     * Appends the current model to the sequence; the number of repeats is asked next.
     */
    protected void beSelfMonomer() {
        // The modeler refuses a source cell that is not flagged as a molecule or has no atoms, and
        // the sequence is left as it was.
        if (!this.modeler.addSelfMonomer()) {
            this.showMessage("The current model is not a molecule.");
            return;
        }

        this.refreshMonomers();
        this.showMessage(null);
        // Focusing the field with its text selected lets the user type the repeat count and press
        // Enter at once.
        if (this.repeatField != null) {
            this.repeatField.requestFocus();
            this.repeatField.selectAll();
        }
    }

    /**
     * Appends the molecule of a model file the user chooses to the sequence.
     */
    private void chooseMonomer() {
        // The import fills a copy of the modeler's cell through a silent viewer, so the working
        // cell is never the import's target.
        Cell cell = this.modeler.getCell().copyCell();
        if (cell == null) {
            return;
        }

        AtomsViewer atomsViewer = new AtomsViewer(cell, 0.0, SilentMode.SILENT);
        // A null result from importCell leaves the sequence and the message as they were. The
        // temporary viewer is deleted in both cases.
        if (new AtomsImporter(atomsViewer).importCell() != null) {
            boolean added = this.modeler.addMonomer(cell);
            this.refreshMonomers();
            this.showMessage(added ? null : "The model is not a molecule.");
        }
        atomsViewer.deleteSelf();
    }

    /**
     * Builds the chain of the sequence with the number of repeats of the field.
     */
    private void buildPolymer() {
        String text = this.repeatField == null ? null : this.repeatField.getText();
        text = text == null ? null : text.trim();

        int numRepeats = 0;
        try {
            // An empty or non-numeric field gives 0 and falls into the positive-count message.
            // Example: "abc" gives 0, and " -3 " trims and parses to -3, which is refused too.
            numRepeats = text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            numRepeats = 0;
        }

        if (numRepeats < 1) {
            this.showMessage("Set a positive number of repeats.");
        } else if (!this.modeler.buildPolymer(numRepeats)) {
            this.showMessage("Add a monomer first.");
        } else {
            this.showMessage("Built " + numRepeats + " repeats.");
        }
    }

    /**
     * Without a monomer, the current model becomes the monomer (or one is chosen from a file);
     * then the chain is built.
     */
    protected void nextOperation() {
        // The order is: build once a monomer exists; otherwise take the current model when it can
        // be a monomer; otherwise open a file.
        if (!this.modeler.listMonomers().isEmpty()) {
            this.buildPolymer();
        } else if (this.modeler.canBeSelfMonomer()) {
            this.beSelfMonomer();
        } else {
            this.chooseMonomer();
        }
    }
}
