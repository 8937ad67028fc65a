/*
 * Runs one side of the dual-slabs viewer: initialize wires the pick and build buttons and sets the
 * controls, and every model enters through initializeCell. That method keeps a private bulk copy
 * and a separate shown cell, and makes the AtomsViewer on the first model. The pick button asks
 * the main controller for a project and feeds its cell, unless it is flagged as a molecule, to
 * initializeCell. The build button parses the Miller fields, copies the bulk back into the shown
 * cell and opens a SlabAction on that cell. When that action reflects its model, the side becomes
 * slab-enabled and the registered listener hears of the change.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.atoms.AtomsAction;
import jalvazo.app.project.viewer.modeler.slabmodel.SlabAction;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.SilentMode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

/**
 * Controller of NLFXSlabMaker.fxml: one side of the dual-slabs viewer. It holds a bulk model and
 * shows it, or the slab once one is built: the build button opens the slab editor (one AppMode
 * deeper) on the bulk along the Miller index, and the slab comes back when it is reflected. A maker
 * with no model takes one from another open project through the main window's project picking.
 */
public class NLFXSlabMakerController extends NLFXAppController {

    /**
     * Null is allowed: without a project controller, picking and building return at once and the
     * viewer is not tied to detachment.
     */
    private NLFXProjectController projectController;

    private String title;

    /**
     * Never shown; only it decides whether a model is present, and it is copied into cell before
     * every build so each slab starts from the bulk.
     */
    private Cell bulkCell;

    /**
     * Bound to the viewer: made once, then overwritten in place (copyTo, removeAllAtoms) so the
     * viewer always shows this same object.
     */
    private Cell cell;

    private AtomsViewer atomsViewer;

    private Design design;

    /**
     * True only after the slab editor reflected into cell; a new model or a new build sets it back
     * to false.
     */
    private boolean slabEnabled;

    private NLFXSlabMaker.OnSlabEnabled onSlabEnabled;

    @FXML
    private Label titleLabel;

    @FXML
    private StackPane viewerPane;

    @FXML
    private Button pickButton;

    @FXML
    TextField millerField1;

    @FXML
    TextField millerField2;

    @FXML
    TextField millerField3;

    @FXML
    Button buildButton;

    public NLFXSlabMakerController(NLFXProjectController projectController, String title) {
        // The base gets the project's main controller, or null when no project is given.
        super(projectController == null ? null : projectController.getMainController());

        this.projectController = projectController;
        this.title = title;
        this.bulkCell = null;
        this.cell = null;
        this.atomsViewer = null;
        this.design = null;
        this.slabEnabled = false;
        this.onSlabEnabled = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each FXML field is checked because the controller tolerates a layout without that node.
        if (this.titleLabel != null) {
            this.titleLabel.setText(this.title);
        }

        if (this.pickButton != null) {
            this.pickButton.setOnAction(event -> this.pickModel());
        }

        if (this.buildButton != null) {
            this.buildButton.setOnAction(event -> this.buildSlab());
        }

        // Applies the no-model state, since bulkCell is still null here.
        this.updateControls();
    }

    /**
     * With no model, only the picking button is shown; the Miller index and the build button are
     * disabled.
     */
    private void updateControls() {
        // Uses bulkCell, not cell: after a null pick the emptied cell still exists but counts as
        // no model.
        boolean hasModel = this.bulkCell != null;

        for (TextField millerField : new TextField[] { this.millerField1, this.millerField2, this.millerField3 }) {
            if (millerField != null) {
                millerField.setDisable(!hasModel);
            }
        }

        if (this.buildButton != null) {
            this.buildButton.setDisable(!hasModel);
        }

        if (this.pickButton != null) {
            this.pickButton.setVisible(!hasModel);
        }

        if (this.atomsViewer != null) {
            this.atomsViewer.setVisible(hasModel);
        }
    }

    /**
     * The maker holds a copy of the cell as its bulk; a null cell empties it.
     */
    void initializeCell(Cell cell) {
        // The shown cell is emptied rather than dropped, so the viewer keeps its object and
        // updateControls hides it.
        if (cell == null) {
            this.bulkCell = null;
            if (this.cell != null) {
                this.cell.removeAllAtoms();
            }

        } else {
            this.bulkCell = cell.copyCell();
            // Two separate copies, so building a slab in cell never alters the bulk.
            if (this.cell == null) {
                this.cell = cell.copyCell();
                this.createAtomsViewer();
            } else {
                // Here cell already exists, so the viewer was made with it and is not null.
                this.bulkCell.copyTo(this.cell);
                this.atomsViewer.setCellToCenter();
            }
        }

        // Any new model discards a previous slab; the listener hears only if the side was enabled.
        this.setSlabEnabled(false);
        this.updateControls();
    }

    /**
     * The viewer is made for the first model and shows the same cell afterwards; it takes only
     * the keys pressed on the maker.
     */
    private void createAtomsViewer() {
        AtomsViewer atomsViewer = new AtomsViewer(this.cell, AtomsAction.getAtomsViewerSize(), SilentMode.SILENT);
        // A design set before the viewer exists is applied now; later ones come through setDesign.
        if (this.design != null) {
            atomsViewer.setDesign(this.design);
        }

        if (this.viewerPane != null) {
            atomsViewer.bindSceneTo(this.viewerPane);
            // Index 0 puts the viewer beneath the pane's other children, which a StackPane draws
            // on top.
            this.viewerPane.getChildren().add(0, atomsViewer);
        }

        if (this.projectController != null) {
            // The viewer is deleted when the project is detached.
            this.projectController.offerOnDetached(controller -> atomsViewer.deleteSelf());
        }

        this.atomsViewer = atomsViewer;
    }

    /**
     * @return the shown cell: the slab once built, else the bulk; null before the first model
     */
    Cell getCell() {
        return this.cell;
    }

    Design getDesign() {
        return this.design;
    }

    void setDesign(Design design) {
        this.design = design;
        // A null design is stored but not passed on, so the viewer keeps the one it has.
        if (this.atomsViewer != null && design != null) {
            this.atomsViewer.setDesign(design);
        }
    }

    boolean isSlabEnabled() {
        return this.slabEnabled;
    }

    void setOnSlabEnabled(NLFXSlabMaker.OnSlabEnabled onSlabEnabled) {
        this.onSlabEnabled = onSlabEnabled;
    }

    private void setSlabEnabled(boolean slabEnabled) {
        // Notifies only on a real change: calling with false while already false calls nothing.
        boolean changed = this.slabEnabled != slabEnabled;
        this.slabEnabled = slabEnabled;

        if (changed && this.onSlabEnabled != null) {
            this.onSlabEnabled.onSlabEnabled(slabEnabled);
        }
    }

    void requestFocus() {
        if (this.bulkCell != null && this.millerField1 != null) {
            this.millerField1.requestFocus();
        } else if (this.pickButton != null) {
            this.pickButton.requestFocus();
        }
    }

    /**
     * The project of the tab selected next gives its model; this project's tab comes back.
     */
    private void pickModel() {
        NLFXMainController mainController = this.getMainController();
        if (mainController == null || this.projectController == null) {
            return;
        }

        System.out.println("[SlabMaker] picking a project for the " + this.title);
        mainController.pickProject(project -> {
            // This project's tab comes back in every case, also for a null project or a refused
            // molecule.
            mainController.showProject(this.projectController.getProject(), false);
            Cell cell = project == null ? null : project.getCell();
            // A molecule is refused and the previous model stays; a null project or cell empties
            // the maker through initializeCell(null).
            if (cell != null && cell.hasProperty("molecule") && cell.booleanProperty("molecule")) {
                this.showWarning("The model of " + project.getName() + " is a molecule.", "Pick a crystal or slab for the " + this.title + ".");
                return;
            }
            this.initializeCell(cell);
            this.requestFocus();
        });
    }

    /**
     * Opens the slab editor on the bulk (put back into the shown cell); the slab it reflects into
     * that cell enables this side.
     */
    private void buildSlab() {
        int[] miller = this.getMiller();
        if (this.bulkCell == null || this.projectController == null) {
            return;
        }

        if (miller == null) {
            this.showWarning("The Miller index is not valid.", "Give three integers, not all 0.");
            return;
        }

        // Restores the bulk so a second build does not start from the previous slab, and disables
        // the side while the editor is open.
        this.bulkCell.copyTo(this.cell);
        this.setSlabEnabled(false);

        SlabAction slabAction = new SlabAction(this.cell, this.projectController, miller) {
            // Runs when the editor reflects the slab into cell; the viewer exists here because
            // bulkCell being set implies a model was shown.
            @Override
            protected void onModelReflected() {
                NLFXSlabMakerController.this.setSlabEnabled(true);
                NLFXSlabMakerController.this.atomsViewer.setCellToCenter();
            }
        };

        slabAction.showModeler();
    }

    /**
     * @return the Miller index of the fields, or null when one is not an integer or all are 0
     */
    private int[] getMiller() {
        int[] miller = new int[3];
        TextField[] millerFields = { this.millerField1, this.millerField2, this.millerField3 };
        for (int i = 0; i < 3; i++) {
            // A missing field gives null, which Integer.parseInt rejects with
            // NumberFormatException, so the result is null.
            String text = millerFields[i] == null ? null : millerFields[i].getText();
            text = text == null ? null : text.trim();
            try {
                miller[i] = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // Example: " 1", "-1 ", "0" give {1, -1, 0}; "1.5" or three zeros give null.
        return miller[0] == 0 && miller[1] == 0 && miller[2] == 0 ? null : miller;
    }

    /**
     * Tells (in the log too) why the maker refuses; the alert does not wait.
     */
    private void showWarning(String header, String content) {
        System.out.println("[SlabMaker] " + this.title + ": " + header);
        Alert alert = new Alert(AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // show() returns at once, so the caller goes on while the alert is open.
        alert.show();
    }
}
