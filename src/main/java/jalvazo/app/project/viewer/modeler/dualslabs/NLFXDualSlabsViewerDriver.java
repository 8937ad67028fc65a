/*
 * Lets automated runs operate the dual-slab view through the controller's slab makers and build
 * button instead of user input. The left and right methods share private helpers that take the
 * chosen maker. startSlabMode fills the three Miller fields and presses the maker's build button,
 * stopping at the first step that fails. startInterfaceMode presses the view's build button. The
 * methods return false when a maker has no controller or a step fails.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXAppControllerDriver;
import jalvazo.atoms.model.Cell;

public final class NLFXDualSlabsViewerDriver
        extends NLFXAppControllerDriver<NLFXDualSlabsViewerController> {

    protected NLFXDualSlabsViewerDriver(NLFXDualSlabsViewerController controller) {
        super(controller);
    }

    public boolean isAvailableLeftSlabMode() {
        return this.isAvailableSlabMode(this.controller.getLeftSlabMaker());
    }

    public boolean isAvailableRightSlabMode() {
        return this.isAvailableSlabMode(this.controller.getRightSlabMaker());
    }

    /**
     * The mode counts as available only when the maker has a controller and its first Miller field
     * exists and is enabled, both on its own and through its parents (isDisabled).
     */
    private boolean isAvailableSlabMode(NLFXSlabMaker slabMaker) {
        NLFXSlabMakerController slabMakerController = slabMaker == null ? null : slabMaker.getController();
        if (slabMakerController == null) {
            return false;
        }

        if (slabMakerController.millerField1 == null || slabMakerController.millerField1.isDisable()
                || slabMakerController.millerField1.isDisabled()) {
            return false;
        }

        return true;
    }

    public boolean startLeftSlabMode(int miller1, int miller2, int miller3) {
        return this.startSlabMode(this.controller.getLeftSlabMaker(), miller1, miller2, miller3);
    }

    public boolean startRightSlabMode(int miller1, int miller2, int miller3) {
        return this.startSlabMode(this.controller.getRightSlabMaker(), miller1, miller2, miller3);
    }

    private boolean startSlabMode(NLFXSlabMaker slabMaker, int miller1, int miller2, int miller3) {
        NLFXSlabMakerController slabMakerController = slabMaker == null ? null : slabMaker.getController();
        if (slabMakerController == null) {
            return false;
        }

        boolean status = true;

        // Because && short-circuits, no later field is set and the build button is not pressed
        // once a step returns false; only the third field passes true as the last argument.
        status = status && setTextField(slabMakerController.millerField1, miller1, false);
        status = status && setTextField(slabMakerController.millerField2, miller2, false);
        status = status && setTextField(slabMakerController.millerField3, miller3, true);
        status = status && pressButton(slabMakerController.buildButton);

        return status;
    }

    public boolean setLeftSlabMode(Cell cell) {
        return this.setSlabMode(this.controller.getLeftSlabMaker(), cell);
    }

    public boolean setRightSlabMode(Cell cell) {
        return this.setSlabMode(this.controller.getRightSlabMaker(), cell);
    }

    /**
     * Rejects a cell flagged as a molecule, as DualSlabsAction does, but without any dialog; a
     * null cell is passed on to initializeCell, and a successful call always ends with focus on
     * that maker.
     */
    private boolean setSlabMode(NLFXSlabMaker slabMaker, Cell cell) {
        if (slabMaker == null) {
            return false;
        }

        if (cell != null && cell.hasProperty("molecule") && cell.booleanProperty("molecule")) {
            return false;
        }

        slabMaker.initializeCell(cell);
        slabMaker.requestFocus();

        return true;
    }

    public boolean startInterfaceMode() {
        return pressButton(this.controller.buildButton);
    }
}
