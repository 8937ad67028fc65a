/*
 * Drives the packing molecules editor for callers that have a molecule in hand. Each add sets the
 * controller's molecule, writes the amount into the field, selects the unit and presses Add, and
 * success means the modeler's species list grew. packMolecules stores the caller's callback in the
 * controller before pressing Pack, so the controller's end-of-packing handler can deliver the
 * result.
 */
package jalvazo.app.project.editor.modeler.packmol;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler.OnPacked;
import jalvazo.atoms.model.Cell;

/**
 * Lists molecular species and packs them into the cell through the packing molecules editor.
 */
public final class NLFXPackmolEditorDriver extends NLFXModelerDriver<NLFXPackmolEditorController, PackmolModeler> {

    /**
     * The amount of a species given none, in g/cm3.
     */
    private static final double DEFAULT_DENSITY = 1.0;

    protected NLFXPackmolEditorDriver(NLFXPackmolEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    public boolean clearMolecules() {
        return this.pressButton(this.controller.clearButton);
    }

    /**
     * Adds count molecules of the species.
     */
    public boolean addMolecule(Cell molecule, String name, int count) {
        // The count goes in with the molecules unit, so the controller rounds it and adds it
        // directly.
        return this.setMolecule(molecule, name)
                && this.setTextField(this.controller.amountField, Integer.valueOf(count), true)
                && this.pressAddButton(NLFXPackmolEditorController.UNIT_NUMBER);
    }

    /**
     * Adds the species at a density: positive in g/cm3, negative a concentration in mol/L.
     */
    public boolean addMolecule(Cell molecule, String name, double density) {
        // The field gets the magnitude and the sign picks the unit: -0.5 becomes 0.5 in mol/L, and
        // 0.0 also falls into mol/L.
        return this.setMolecule(molecule, name)
                && this.setTextField(this.controller.amountField, Double.valueOf(Math.abs(density)), true)
                && this.pressAddButton(density > 0.0 ? NLFXPackmolEditorController.UNIT_DENSITY
                        : NLFXPackmolEditorController.UNIT_MOLAR);
    }

    /**
     * Adds the species at the default density.
     */
    public boolean addMolecule(Cell molecule, String name) {
        return this.addMolecule(molecule, name, DEFAULT_DENSITY);
    }

    private boolean setMolecule(Cell molecule, String name) {
        if (molecule == null) {
            return false;
        }

        this.controller.setMolecule(molecule, name);
        return true;
    }

    private boolean pressAddButton(String unit) {
        int numSpecies = this.modeler.listMolecules().size();
        // The list size is read before pressing, so an add that the modeler refuses, for example a
        // count of zero, returns false even though the press worked.
        return this.setCombo(this.controller.unitCombo, unit) && this.pressButton(this.controller.addButton)
                && this.modeler.listMolecules().size() > numSpecies;
    }

    /**
     * Starts packing the listed species; onPacked gets the result, succeeded or stopped, when it ends.
     * @return true when packing started
     */
    public boolean packMolecules(OnPacked onPacked) {
        // The callback must be set before the press, because the press starts the packing that
        // will read it.
        this.controller.onPacked = onPacked;
        boolean status = this.pressButton(this.controller.packButton) && this.modeler.isPacking();
        if (!status) {
            // On failure the callback is removed, so it cannot fire at the end of some later
            // packing.
            this.controller.onPacked = null;
        }

        return status;
    }
}
