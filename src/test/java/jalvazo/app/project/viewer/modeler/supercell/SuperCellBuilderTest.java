/*
 * Checks that SuperCellBuilder grows a cell in place by repeating it along its three lattice
 * vectors. The test rejects a zero multiplier, then checks the atom count, the scaled lattice and
 * where the last copy lands.
 */
package jalvazo.app.project.viewer.modeler.supercell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Cell;

class SuperCellBuilderTest {

    @Test
    void testBuild() throws Exception {
        // The second lattice vector leans along x, so copies along b also shift in x.
        Cell cell = new Cell(new double[][] { { 3.0, 0.0, 0.0 }, { 1.0, 3.0, 0.0 }, { 0.0, 0.0, 4.0 } });
        cell.addAtom("Na", 0.0, 0.0, 0.0);
        cell.addAtom("Cl", 0.5, 0.5, 0.5);

        SuperCellBuilder builder = new SuperCellBuilder(cell);
        // A zero multiplier is refused with false.
        assertFalse(builder.build(0, 1, 1));
        assertTrue(builder.build(2, 3, 1));

        // 2 × 3 × 1 = 6 copies of 2 atoms give 12; each lattice row is scaled by its own
        // multiplier.
        assertEquals(12, cell.numAtoms());
        assertArrayEquals(new double[][] { { 6.0, 0.0, 0.0 }, { 3.0, 9.0, 0.0 }, { 0.0, 0.0, 4.0 } }, cell.copyLattice());
        // The last atom is Cl at (2, 1.5, 2) moved by 1·a + 2·b = (5, 6, 0), giving (7, 7.5, 2).
        assertArrayEquals(new double[] { 7.0, 7.5, 2.0 }, cell.listAtoms()[11].getPosition(), 1.0e-12);
    }
}
