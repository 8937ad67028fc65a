/*
 * Drives the defect editor as a user would: it selects the amount radio, types into the fields,
 * presses runButton and judges success by the count from numAtoms(null) falling.
 */
package jalvazo.app.project.editor.modeler.defect;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.defect.DefectModeler;

/**
 * Runs the lattice defect through the editor's fields. Each run succeeds when atoms were removed.
 */
public final class NLFXDefectEditorDriver extends NLFXModelerDriver<NLFXDefectEditorController, DefectModeler> {

    protected NLFXDefectEditorDriver(NLFXDefectEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    public boolean runLatticeDefect(String element, int numAtoms) {
        // Each step runs only if the previous one succeeded, so a failed radio or field leaves
        // runButton unpressed.
        return this.selectRadioButton(this.controller.numRadio)
                && this.setTextField(this.controller.numField, Integer.valueOf(numAtoms), true)
                && this.runLatticeDefect(element);
    }

    public boolean runLatticeDefect(String element, double rate) {
        return this.selectRadioButton(this.controller.rateRadio)
                && this.setTextField(this.controller.rateField, Double.valueOf(rate), true)
                && this.runLatticeDefect(element);
    }

    /**
     * With the amount the editor holds (after opening: one atom).
     */
    public boolean runLatticeDefect(String element) {
        element = element == null ? null : element.trim();

        int numAtoms = this.numAtoms(null);

        boolean status = this.setTextField(this.controller.elemField, element == null ? "" : element, true);
        status = status && this.pressButton(this.controller.runButton);

        // Example: 8 atoms before and 7 after returns true; a run that removes nothing, such as
        // one with an invalid amount, returns false.
        return status && this.numAtoms(null) < numAtoms;
    }
}
