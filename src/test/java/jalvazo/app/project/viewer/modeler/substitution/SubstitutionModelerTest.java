/*
 * Checks the three steps of SubstitutionModeler that choose atoms to replace: how many, which ones
 * may be chosen, and which of those are picked. countByRate turns a fraction into a count.
 * listCandidates filters a cell's atoms by name. pickAtoms takes that many atoms from the
 * candidates, spread through them in order.
 */
package jalvazo.app.project.viewer.modeler.substitution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class SubstitutionModelerTest {

    /**
     * A fraction is rounded half up and kept within the atoms.
     */
    @Test
    void countsByRate() {
        // Worked cases: 4 × 0.25 = 1, 3 × 0.5 = 1.5 rounds to 2, 4 × 0.1 = 0.4 rounds to 0, 4 ×
        // 1.5 = 6 is capped at 4, and a negative rate gives 0.
        assertEquals(1, SubstitutionModeler.countByRate(4, 0.25));
        assertEquals(2, SubstitutionModeler.countByRate(3, 0.5));
        assertEquals(0, SubstitutionModeler.countByRate(4, 0.1));
        assertEquals(4, SubstitutionModeler.countByRate(4, 1.5));
        assertEquals(0, SubstitutionModeler.countByRate(4, -0.5));
    }

    /**
     * Candidates by trimmed name ("*": any but the excluded), picked evenly spread in cell order.
     */
    @Test
    void picksCandidatesEvenly() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(4.0));
        // The names mix in a leading space and an empty name; atoms are placed at x = 0.1 * i so
        // each keeps its own position.
        String[] names = { "Na", "Cl", " Na", "K", "Na", "Na", "" };
        for (int i = 0; i < names.length; i++) {
            cell.addAtom(names[i], 0.1 * i, 0.0, 0.0);
        }

        // " Na" matches after trimming, so indices 0, 2, 4 and 5 give four candidates.
        Atom[] na = SubstitutionModeler.listCandidates(cell, "Na", null);
        assertEquals(4, na.length);
        // Of the seven atoms, "*" excluding K yields 5, and a null name with no exclusion yields
        // 6.
        assertEquals(5, SubstitutionModeler.listCandidates(cell, "*", "K").length);
        assertEquals(6, SubstitutionModeler.listCandidates(cell, null, null).length);

        // Two of four picks indices 1 and 3, one of four picks index 2, a count above the length
        // returns all four, and zero returns none.
        assertArrayEquals(new Atom[] { na[1], na[3] }, SubstitutionModeler.pickAtoms(na, 2));
        assertArrayEquals(new Atom[] { na[2] }, SubstitutionModeler.pickAtoms(na, 1));
        assertEquals(4, SubstitutionModeler.pickAtoms(na, 9).length);
        assertEquals(0, SubstitutionModeler.pickAtoms(na, 0).length);
    }
}
