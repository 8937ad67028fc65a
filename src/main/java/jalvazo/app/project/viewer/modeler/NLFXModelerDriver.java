/*
 * Gives app-controller drivers access to the cell and atoms viewer of a modeler, both null when
 * the modeler is null, and counts that cell's atoms by name.
 */
package jalvazo.app.project.viewer.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXAppControllerDriver;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

public abstract class NLFXModelerDriver<C extends NLFXAppController, M extends ModelerBase>
        extends NLFXAppControllerDriver<C> {

    protected M modeler;

    protected NLFXModelerDriver(C controller, M modeler) {
        super(controller);

        this.modeler = modeler;
    }

    public final Cell getCell() {
        return this.modeler == null ? null : this.modeler.getCell();
    }

    public final AtomsViewer getAtomsViewer() {
        return this.modeler == null ? null : this.modeler.getAtomsViewer();
    }

    /**
     * Counts the atoms from listAtoms(true) whose trimmed name equals the trimmed argument, and
     * returns 0 when there is no cell or no atoms. Atoms with null or blank names are never
     * counted. A null or blank argument counts every named atom. For example, names "O", " O ",
     * "H" and "" give 2 for "O" and 3 for null.
     */
    protected int numAtoms(String name) {
        Cell cell = this.getCell();
        if (cell == null) {
            return 0;
        }

        Atom[] atoms = cell.listAtoms(true);
        if (atoms == null || atoms.length < 1) {
            return 0;
        }

        int natom = 0;

        name = name == null ? null : name.trim();

        for (Atom atom : atoms) {
            String atomName = atom == null ? null : atom.getName();
            atomName = atomName == null ? null : atomName.trim();
            if (atomName == null || atomName.isEmpty()) {
                continue;
            }

            if (name == null || name.isEmpty()) {
                natom++;
                continue;
            }

            if (atomName.equals(name)) {
                natom++;
            }
        }

        return natom;
    }
}
