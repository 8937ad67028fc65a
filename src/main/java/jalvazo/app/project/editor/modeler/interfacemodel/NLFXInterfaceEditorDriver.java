/*
 * Drives the interface editor's controls as a user would, and judges each step by the modeler's
 * state after the action. The intended order is to set the strain, adjust the lattices and compare
 * the mismatch with the strain, then start the matching and wait for it off the FX thread, and
 * finally finish. Each run method returns false as soon as its control action fails, which skips
 * the state check that follows.
 */
package jalvazo.app.project.editor.modeler.interfacemodel;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.interfacemodel.InterfaceModeler;

/**
 * Operates the interface editor as a user would, in the Autopilot's order: the strain, the
 * adjusting of the lattices, the surface matching, the finish.
 */
public final class NLFXInterfaceEditorDriver extends NLFXModelerDriver<NLFXInterfaceEditorController, InterfaceModeler> {

    protected NLFXInterfaceEditorDriver(NLFXInterfaceEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    /**
     * @param strain a fraction (0.05 is 5 %); null keeps the strain as it is
     */
    public boolean runAcceptableStrain(Double strain) {
        if (strain == null) {
            return true;
        }

        // The field takes percent while the argument is a fraction, so 0.05 is written as 5.0
        // before Enter is sent.
        boolean status = this.setTextField(this.controller.strainField, Double.valueOf(100.0 * strain.doubleValue()), true);
        return status && this.enterTextField(this.controller.strainField);
    }

    /**
     * @return true when the lattices are matched within the strain
     */
    public boolean runAdjustingLattices() {
        boolean status = this.pressButton(this.controller.adjustButton);
        // The mismatch test runs only when the press succeeded, so a failed press is never
        // reported as a match.
        return status && this.modeler.getMismatch() <= this.modeler.getStrain();
    }

    /**
     * Starts the surface matching and returns without waiting for it.
     */
    public boolean runSurfaceMatching() {
        boolean status = this.pressButton(this.controller.matchButton);
        // isMatching tells whether the press actually started the matching; completion is left to
        // waitSurfaceMatching.
        return status && this.controller.isMatching();
    }

    /**
     * Blocks until the surface matching ends; call it off the FX thread.
     * @return true when the matching succeeded
     */
    public boolean waitSurfaceMatching() {
        return this.controller.waitMatching();
    }

    /**
     * Presses '\u2191': the interface goes into the modeler, two AppModes up.
     */
    public boolean finishInterfaceModel() {
        return this.pressButton(this.controller.finishButton);
    }

    public void disableVacuumWidth(boolean disable) {
        // The FXML may not provide this field, and in that case the call does nothing.
        if (this.controller.vacuumField != null) {
            this.controller.vacuumField.setDisable(disable);
        }
    }

    public void updateFinishButton() {
        this.controller.updateFinishButton();
    }
}
