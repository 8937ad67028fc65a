/*
 * Creates vacancies by removing atoms from the working cell. Listing the candidates, spreading the
 * picks evenly and counting by fraction are all left to SubstitutionModeler. Each call removes
 * from the cell as it is at that moment, so calls add up until initialize restores the source.
 */
package jalvazo.app.project.viewer.modeler.defect;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

/**
 * Modeler of the lattice defect: turns atoms of one element (or of any, "*") into voids, i.e.
 * removes them from its working cell. The atoms are picked and counted by the rules of
 * SubstitutionModeler (evenly spread in cell order; a fraction rounded half up).
 */
public class DefectModeler extends ModelerBase {

    public DefectModeler(Cell srcCell) {
        super(srcCell);
    }

    /**
     * Removes numAtoms atoms (at most all) of the element.
     * @return the number of atoms removed
     */
    public int removeAtoms(String element, int numAtoms) {
        Cell cell = this.getCell();
        // The null third argument is passed to listCandidates as it stands.
        Atom[] atoms = SubstitutionModeler.pickAtoms(SubstitutionModeler.listCandidates(cell, element, null), numAtoms);
        for (Atom atom : atoms) {
            cell.removeAtom(atom);
        }

        // When nothing is removed, the flag and the view are left untouched, so an earlier pending
        // edit stays pending.
        if (atoms.length > 0) {
            System.out.println("[Defect] " + atoms.length + " atoms -> void");
            this.setToReflect(true);
            this.updateView();
        }

        return atoms.length;
    }

    /**
     * Removes the fraction rate of the atoms of the element.
     * @return the number of atoms removed
     */
    public int removeAtoms(String element, double rate) {
        // The rate applies to the candidates as they are now. For example, after removing 2 of 10
        // atoms, a rate of 0.5 counts from 8.
        int numAtoms = SubstitutionModeler.listCandidates(this.getCell(), element, null).length;
        return this.removeAtoms(element, SubstitutionModeler.countByRate(numAtoms, rate));
    }
}
