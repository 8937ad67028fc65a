/*
 * Wraps one slab-making panel. It loads the panel's FXML with a controller titled for its side and
 * passes every cell, design, focus and callback call on to that controller. The dual-slabs viewer
 * holds two of these.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;

import java.io.IOException;

/**
 * One side of the dual-slabs viewer: a bulk model, its Miller index and the slab built from it.
 */
public class NLFXSlabMaker extends NLFXAppComponent<NLFXSlabMakerController> {

    /**
     * A fixed minimum width that getMinWidth returns; it is not set on the node here.
     */
    private static final double MIN_WIDTH = 240.0;

    /**
     * Told whenever the maker comes to hold a built slab (true) or no longer does (false).
     */
    @FunctionalInterface
    public static interface OnSlabEnabled {
        /**
         * The controller receives this callback through setOnSlabEnabled.
         */
        public abstract void onSlabEnabled(boolean enable);
    }

    public NLFXSlabMaker(NLFXProjectController projectController, String title) throws IOException {
        super("NLFXSlabMaker.fxml", new NLFXSlabMakerController(projectController, title));
    }

    protected void initializeCell(Cell cell) {
        this.controller.initializeCell(cell);
    }

    protected void clearCell() {
        // Clearing is done by initializing with a null cell, which is how the controller is told
        // to hold nothing.
        this.controller.initializeCell(null);
    }

    protected Cell getCell() {
        return this.controller.getCell();
    }

    protected void requestFocus() {
        this.controller.requestFocus();
    }

    protected Design getDesign() {
        return this.controller.getDesign();
    }

    protected void setDesign(Design design) {
        this.controller.setDesign(design);
    }

    protected double getMinWidth() {
        return MIN_WIDTH;
    }

    protected boolean isSlabEnabled() {
        return this.controller.isSlabEnabled();
    }

    protected void setOnSlabEnabled(OnSlabEnabled onSlabEnabled) {
        this.controller.setOnSlabEnabled(onSlabEnabled);
    }
}
