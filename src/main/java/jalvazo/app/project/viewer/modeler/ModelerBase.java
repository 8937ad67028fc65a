/*
 * Keeps a modeler's working copy of a source cell, together with the viewer that shows that copy.
 * The constructor copies the source. Subclasses edit the working cell and then call
 * setToReflect(true) and updateView(). reflect copies the working cell back into the source, and
 * initialize throws the edits away by copying the source over the working cell again. Both of
 * these clear the pending flag.
 */
package jalvazo.app.project.viewer.modeler;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

/**
 * A modeler works on its own copy of a source cell; reflect writes the copy back to the source,
 * initialize copies the source again.
 */
public abstract class ModelerBase {

    private Cell srcCell;

    private Cell cell;

    private AtomsViewer atomsViewer;

    /**
     * Subclasses set this after an edit; reflect and initialize clear it.
     */
    private boolean toReflect;

    protected ModelerBase(Cell srcCell) {
        if (srcCell == null) {
            throw new IllegalArgumentException("srcCell is null.");
        }

        this.srcCell = srcCell;
        // Every edit touches this copy, not the source, so the source stays unchanged until
        // reflect.
        this.cell = srcCell.copyCell();
        this.atomsViewer = null;
        this.toReflect = false;
    }

    /**
     * @return the working cell, the one the modeler's viewer shows
     */
    public Cell getCell() {
        return this.cell;
    }

    public AtomsViewer getAtomsViewer() {
        return this.atomsViewer;
    }

    public void setAtomsViewer(AtomsViewer atomsViewer) {
        this.atomsViewer = atomsViewer;
    }

    /**
     * @return true when the working cell holds a result not yet reflected
     */
    public boolean isToReflect() {
        return this.toReflect;
    }

    protected void setToReflect(boolean toReflect) {
        this.toReflect = toReflect;
    }

    /**
     * Writes the working cell into the source cell.
     */
    public void reflect() {
        this.cell.copyTo(this.srcCell);
        this.setToReflect(false);
    }

    /**
     * Makes the working cell a copy of the source cell again.
     */
    public void initialize() {
        this.srcCell.copyTo(this.cell);
        this.setToReflect(false);
        // Only initialize redraws, because reflect leaves the working cell as it was.
        this.updateView();
    }

    /**
     * Redraws the working cell, centred, when a viewer is set.
     */
    protected void updateView() {
        // With no viewer set, as right after construction, an edit still changes the cell but
        // nothing is redrawn.
        if (this.atomsViewer != null) {
            this.atomsViewer.setCellToCenter();
        }
    }
}
