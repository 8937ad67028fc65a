/*
 * Drives the substitution editor's controls the way a user would, then judges the result by
 * counting atoms. The two amount overloads select their radio button and type the amount into its
 * field, then hand over to the two-argument run, which types both elements and presses Run. Every
 * step is joined by &&, so the first failing step stops the chain and the result is false.
 */
package jalvazo.app.project.editor.modeler.substitution;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;

/**
 * Runs the element substitution through the editor's fields. Each run succeeds when atoms of the
 * destination element were added.
 */
public final class NLFXSubstitutionEditorDriver
        extends NLFXModelerDriver<NLFXSubstitutionEditorController, SubstitutionModeler> {

    protected NLFXSubstitutionEditorDriver(NLFXSubstitutionEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    public boolean runElementSubstitution(String srcElem, String dstElem, int numAtoms) {
        // For a count of 3, the count radio is selected, "3" is typed into numField, and the
        // elements are run only if both of those steps succeeded.
        return this.selectRadioButton(this.controller.numRadio)
                && this.setTextField(this.controller.numField, Integer.valueOf(numAtoms), true)
                && this.runElementSubstitution(srcElem, dstElem);
    }

    public boolean runElementSubstitution(String srcElem, String dstElem, double rate) {
        return this.selectRadioButton(this.controller.rateRadio)
                && this.setTextField(this.controller.rateField, Double.valueOf(rate), true)
                && this.runElementSubstitution(srcElem, dstElem);
    }

    /**
     * With the amount the editor holds (after opening: all of the atoms).
     */
    public boolean runElementSubstitution(String srcElem, String dstElem) {
        srcElem = srcElem == null ? null : srcElem.trim();
        dstElem = dstElem == null ? null : dstElem.trim();
        // Success is measured by atoms of the destination element, so a null or blank destination
        // fails before any field is touched.
        if (dstElem == null || dstElem.isEmpty()) {
            return false;
        }

        // The count is taken before the run. For example, 4 before and 6 after returns true, while
        // 4 before and 4 after (nothing replaced) returns false.
        int numAtoms = this.numAtoms(dstElem);

        // A null source element is typed as an empty field.
        boolean status = this.setTextField(this.controller.srcField, srcElem == null ? "" : srcElem, true);
        status = status && this.setTextField(this.controller.dstField, dstElem, true);
        status = status && this.pressButton(this.controller.runButton);

        return status && this.numAtoms(dstElem) > numAtoms;
    }
}
