/*
 * Sets the slab width through the editor's radio buttons and width field as a user would, and
 * reports success by the modeler's isToReflect flag. It can also lock the vacuum field, and the
 * controller's defaults unlock it again.
 */
package jalvazo.app.project.editor.modeler.slabmodel;

import jalvazo.app.project.viewer.modeler.NLFXModelerDriver;
import jalvazo.app.project.viewer.modeler.slabmodel.SlabModeler;

/**
 * Sets the slab editor's fields as a user would.
 */
public final class NLFXSlabEditorDriver extends NLFXModelerDriver<NLFXSlabEditorController, SlabModeler> {

    protected NLFXSlabEditorDriver(NLFXSlabEditorController controller) {
        super(controller, controller == null ? null : controller.getModeler());
    }

    /**
     * width >= 0: Angstrom; width < 0: -width layers (the unit flag of the Autopilot, false gives
     * the negative width).
     * @return true when the slab was cut
     */
    public boolean setSlabWidth(double width) {
        // Negative widths select layers, so -4 selects the layers radio and writes 4.0 in the
        // field, and Enter on the field then triggers the cut.
        boolean status = this.selectRadioButton(width < 0.0 ? this.controller.layerRadio : this.controller.angsRadio);
        status = status && this.setTextField(this.controller.widthField, Double.valueOf(Math.abs(width)), true);
        status = status && this.enterTextField(this.controller.widthField);

        // A null modeler yields false instead of an exception.
        return status && this.modeler != null && this.modeler.isToReflect();
    }

    /**
     * Locks (true) or unlocks the vacuum width, as in the Autopilot's manual mode.
     */
    public void disableVacuumWidth(boolean disable) {
        if (this.controller.vacuumField != null) {
            this.controller.vacuumField.setDisable(disable);
        }
    }
}
