/*
 * Drives the modeler editor's screen in code by pressing its buttons, filling its text fields,
 * sliders and toggles, and selecting its tabs, and reports whether each step went through. Steps
 * that take several inputs chain them with &&, so the first failed step skips the rest and the
 * call returns false. Most operations go through pressOperation, which also returns false when the
 * controller reports that the operation was refused. The base class holds the controller and the
 * modeler, and the modeler is read from the controller when the driver is built.
 */
package jalvazo.app.project.editor.modeler;

import jalvazo.app.project.viewer.modeler.Modeler;
import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.slabvacuum.NLFXSlabVacuumDialog;
import jalvazo.com.math.Matrix3D;

import javafx.scene.control.Button;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public final class NLFXModelerEditorDriver extends NLFXModelerDriver<NLFXModelerEditorController, Modeler> {

    protected NLFXModelerEditorDriver(NLFXModelerEditorController controller) {
        // A null controller gives a null modeler here instead of failing in the constructor.
        super(controller, controller == null ? null : controller.getModeler());
    }

    public boolean reflectModel() {
        return this.pressOperation(this.controller.getReflectButton());
    }

    public boolean initializeModel() {
        return this.pressOperation(this.controller.getInitButton());
    }

    public boolean undoModel() {
        return this.pressOperation(this.controller.getUndoButton());
    }

    public boolean redoModel() {
        return this.pressOperation(this.controller.getRedoButton());
    }

    /**
     * Each show method selects one of the controller's tabs through showTab, which ignores missing
     * tabs.
     */
    public void showCellTab() {
        this.showTab(this.controller.cellTab);
    }

    public void showLatticeTab() {
        this.showTab(this.controller.latticeTab);
    }

    public void showAtomsTab() {
        this.showTab(this.controller.atomsTab);
    }

    public void showCrystalTab() {
        this.showTab(this.controller.crystalTab);
    }

    public void showSlabTab() {
        this.showTab(this.controller.slabTab);
    }

    public void showMoleculeTab() {
        this.showTab(this.controller.moleculeTab);
    }

    /**
     * Does nothing when the tab, the controller's tab pane or that pane's selection model is null,
     * so a screen without the tab is left as it was.
     */
    private void showTab(Tab tab) {
        if (tab == null) {
            return;
        }

        TabPane tabPane = this.controller.getTabPane();
        SingleSelectionModel<Tab> selectionModel = tabPane == null ? null : tabPane.getSelectionModel();
        if (selectionModel != null) {
            selectionModel.select(tab);
        }
    }

    /**
     * Resets the controller's sliders, then sets a, b and c on the three translation sliders in
     * that order. No button is pressed, so the result only says whether every slider took its
     * value.
     */
    public boolean runTranslationOfCell(double a, double b, double c) {
        this.controller.resetSliders();
        boolean status = true;
        status = status && this.setSlider(this.controller.transSlider1, a);
        status = status && this.setSlider(this.controller.transSlider2, b);
        status = status && this.setSlider(this.controller.transSlider3, c);
        return status;
    }

    /**
     * Fills the three scale fields with the repeat counts along each axis, then presses the
     * supercell button. Only the last field is given true as its flag. If any field fails, the
     * button is not pressed.
     */
    public boolean runSuperCell(int na, int nb, int nc) {
        boolean status = true;
        status = status && this.setTextField(this.controller.scaleField1, Integer.valueOf(na), false);
        status = status && this.setTextField(this.controller.scaleField2, Integer.valueOf(nb), false);
        status = status && this.setTextField(this.controller.scaleField3, Integer.valueOf(nc), true);
        status = status && this.pressOperation(this.controller.superCellButton);
        return status;
    }

    /**
     * Axis 0, 1 and 2 map to the first, second and third inversion buttons. Any other value
     * returns false without pressing anything.
     */
    public boolean runAxisInversion(int axis) {
        switch (axis) {
        case 0:
            return this.pressOperation(this.controller.invButton1);
        case 1:
            return this.pressOperation(this.controller.invButton2);
        case 2:
            return this.pressOperation(this.controller.invButton3);
        default:
            return false;
        }
    }

    public boolean runAxisSwapping(int axis1, int axis2) {
        // Ordering the pair makes the call symmetric: (2, 0) becomes (0, 2) and presses the second
        // swap button. Equal axes or axes outside 0..2 fall through to false.
        int axis1_ = Math.min(axis1, axis2);
        int axis2_ = Math.max(axis1, axis2);

        if (axis1_ == 0 && axis2_ == 1) {
            return this.pressOperation(this.controller.swapButton1);
        } else if (axis1_ == 0 && axis2_ == 2) {
            return this.pressOperation(this.controller.swapButton2);
        } else if (axis1_ == 1 && axis2_ == 2) {
            return this.pressOperation(this.controller.swapButton3);
        } else {
            return false;
        }
    }

    /**
     * Only fills the form: a matrix rejected by Matrix3D.isAvailable returns false at once.
     * Otherwise the super-lattice toggle is switched on, and row i goes to the a, b or c field
     * group, with lattice[1][2] landing in bScaleField3. Applying it is left to runSuperLattice.
     */
    public boolean setSuperLattice(int[][] lattice) {
        if (!Matrix3D.isAvailable(lattice)) {
            return false;
        }

        boolean status = true;
        status = status && this.setToggle(this.controller.superLattToggle, true);

        status = status && this.setTextField(this.controller.aScaleField1, Integer.valueOf(lattice[0][0]), false);
        status = status && this.setTextField(this.controller.aScaleField2, Integer.valueOf(lattice[0][1]), false);
        status = status && this.setTextField(this.controller.aScaleField3, Integer.valueOf(lattice[0][2]), false);
        status = status && this.setTextField(this.controller.bScaleField1, Integer.valueOf(lattice[1][0]), false);
        status = status && this.setTextField(this.controller.bScaleField2, Integer.valueOf(lattice[1][1]), false);
        status = status && this.setTextField(this.controller.bScaleField3, Integer.valueOf(lattice[1][2]), false);
        status = status && this.setTextField(this.controller.cScaleField1, Integer.valueOf(lattice[2][0]), false);
        status = status && this.setTextField(this.controller.cScaleField2, Integer.valueOf(lattice[2][1]), false);
        status = status && this.setTextField(this.controller.cScaleField3, Integer.valueOf(lattice[2][2]), true);

        return status;
    }

    /**
     * Presses the super-lattice button, then the lattice-vector button. The second press happens
     * only when the first one was neither failed nor refused.
     */
    public boolean runSuperLattice() {
        boolean status = true;
        status = status && this.pressOperation(this.controller.superLattButton);
        status = status && this.pressOperation(this.controller.lattVecButton);
        return status;
    }

    /**
     * Needs at least one row. Missing rows or columns are passed to their fields as null through
     * getLatticeVector. The toggle is set to the atoms flag. Every field is filled with false as
     * its flag, and the last field is then entered explicitly.
     */
    public boolean runLatticeVectors(Double[][] lattice, boolean atoms) {
        if (lattice == null || lattice.length < 1) {
            return false;
        }

        boolean status = true;
        status = status && this.setToggle(this.controller.lattVecToggle, atoms);

        status = status && this.setTextField(this.controller.aVecField1, this.getLatticeVector(lattice, 0, 0), false);
        status = status && this.setTextField(this.controller.aVecField2, this.getLatticeVector(lattice, 0, 1), false);
        status = status && this.setTextField(this.controller.aVecField3, this.getLatticeVector(lattice, 0, 2), false);
        status = status && this.setTextField(this.controller.bVecField1, this.getLatticeVector(lattice, 1, 0), false);
        status = status && this.setTextField(this.controller.bVecField2, this.getLatticeVector(lattice, 1, 1), false);
        status = status && this.setTextField(this.controller.bVecField3, this.getLatticeVector(lattice, 1, 2), false);
        status = status && this.setTextField(this.controller.cVecField1, this.getLatticeVector(lattice, 2, 0), false);
        status = status && this.setTextField(this.controller.cVecField2, this.getLatticeVector(lattice, 2, 1), false);
        status = status && this.setTextField(this.controller.cVecField3, this.getLatticeVector(lattice, 2, 2), false);

        // Entering the last field is what submits the vectors, so the refusal check comes after it
        // rather than after a button press.
        status = status && this.enterTextField(this.controller.cVecField3) && !this.controller.isRefused();

        return status;
    }

    /**
     * Presses the button of an operation; false also when the operation refused its input.
     */
    private boolean pressOperation(Button button) {
        return this.pressButton(button) && !this.controller.isRefused();
    }

    /**
     * Returns null when the row index is past the array or the column is past that row. For a
     * two-row array, i = 2 gives null for all three of its fields.
     */
    private Double getLatticeVector(Double[][] lattice, int i, int j) {
        return lattice == null || i >= lattice.length || j >= lattice[i].length ? null : lattice[i][j];
    }

    public boolean runRefiningCell() {
        return this.pressOperation(this.controller.lattVecButton);
    }

    public boolean runPrimitiveCell() {
        return this.pressOperation(this.controller.primitiveButton);
    }

    public boolean runStandardCell() {
        return this.pressOperation(this.controller.standardButton);
    }

    /**
     * Passes -1.0 so the crystal initializer's current threshold is kept.
     */
    public boolean runSymmetricCell() {
        return this.runSymmetricCell(-1.0);
    }

    public boolean runSymmetricCell(double symmetricThreshold) {
        // Only a positive threshold is written. Zero or a negative value leaves the initializer's
        // setting unchanged before the button is pressed.
        if (symmetricThreshold > 0.0) {
            this.controller.getCrystalInitializer().setSymmetricThreshold(symmetricThreshold);
        }
        return this.pressOperation(this.controller.symmetricButton);
    }

    public boolean runOrthorhombicCell() {
        return this.pressOperation(this.controller.orthorhombicButton);
    }

    public boolean runHexagonalCell() {
        return this.pressOperation(this.controller.hexagonalButton);
    }

    public boolean startElementSubstitution() {
        return this.pressOperation(this.controller.substitutionButton);
    }

    public boolean startLatticeDefect() {
        return this.pressOperation(this.controller.defectButton);
    }

    /**
     * Puts the three Miller indices into their fields, then presses the slab button. The button is
     * skipped if any field fails.
     */
    public boolean startSlabModel(int miller1, int miller2, int miller3) {
        boolean status = true;
        status = status && this.setTextField(this.controller.millerField1, Integer.valueOf(miller1), false);
        status = status && this.setTextField(this.controller.millerField2, Integer.valueOf(miller2), false);
        status = status && this.setTextField(this.controller.millerField3, Integer.valueOf(miller3), true);
        status = status && this.pressOperation(this.controller.slabButton);
        return status;
    }

    public boolean runPrimitiveSlab() {
        return this.pressOperation(this.controller.primSlabButton);
    }

    public boolean runUpsideDownSlab() {
        return this.pressOperation(this.controller.upsidedownButton);
    }

    /**
     * Returns null when the vacuum button is missing, hidden, or disabled either by its own flag
     * (isDisable) or through a disabled parent (isDisabled). It also returns null without a
     * modeler. Otherwise it returns the dialog the modeler opens.
     */
    public NLFXSlabVacuumDialog showSlabVacuumDialog() {
        Button button = this.controller.vacuumButton;
        if (button == null || button.isDisable() || button.isDisabled() || !button.isVisible()) {
            return null;
        }

        return this.modeler == null ? null : this.modeler.showSlabVacuumDialog();
    }

    /**
     * A negative vacuum value leaves its slider untouched. When both values are negative, the
     * result is true with nothing changed. A null dialog returns false.
     */
    public boolean setSlabVacuum(NLFXSlabVacuumDialog dialog, double lowerVacuum, double upperVacuum) {
        if (dialog == null) {
            return false;
        }

        boolean status = true;
        if (lowerVacuum >= 0.0) {
            status = status && this.setSlider(dialog.getLowerSlider(), lowerVacuum);
        }
        if (upperVacuum >= 0.0) {
            status = status && this.setSlider(dialog.getUpperSlider(), upperVacuum);
        }

        return status;
    }

    /**
     * Each start method below only presses its button, with the usual refusal check.
     */
    public boolean startMolecularAdsorption() {
        return this.pressOperation(this.controller.adsorptionButton);
    }

    public boolean startInterfaceModel() {
        return this.pressOperation(this.controller.interfaceButton);
    }

    public boolean startPackingMolecules() {
        return this.pressOperation(this.controller.packmolButton);
    }

    public boolean startPolymerModel() {
        return this.pressOperation(this.controller.polymerButton);
    }
}
