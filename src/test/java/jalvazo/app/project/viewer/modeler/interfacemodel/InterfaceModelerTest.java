/*
 * Tests InterfaceModeler.matchLattices on 2D square lattices, given two lattices, a strain limit
 * and a cell-count limit. Each result is a pair of 2x2 integer matrices, the first for the first
 * lattice and the second for the second, whose rows are supercell vectors in units of the lattice
 * rows; null means nothing fits. det gives how many cells a supercell holds and length the
 * Cartesian size of one vector.
 */
package jalvazo.app.project.viewer.modeler.interfacemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class InterfaceModelerTest {

    /**
     * Rows are in-plane lattice vectors in Angstrom.
     */
    static final double[][] SQUARE4 = { { 4.0, 0.0 }, { 0.0, 4.0 } };

    static final double[][] SQUARE3 = { { 3.0, 0.0 }, { 0.0, 3.0 } };

    /**
     * Determinant of an integer supercell matrix, which is the number of cells it holds when
     * positive.
     */
    static int det(int[][] m) {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    /**
     * Cartesian length of row[0] * a1 + row[1] * a2: row (2, 1) on SQUARE4 gives hypot(8, 4) =
     * 8.944.
     */
    static double length(int[] row, double[][] lattice) {
        return Math.hypot(row[0] * lattice[0][0] + row[1] * lattice[1][0], row[0] * lattice[0][1] + row[1] * lattice[1][1]);
    }

    /**
     * The smallest lower supercell within the strain: equal lattices need none; squares of 4 and
     * 3 Angstrom meet exactly at 12 x 12 (9 and 16 cells), within 5 % already at 80 and 81 A^2
     * (5 and 9 cells, turned); no match within too few cells.
     */
    @Test
    void matchesSmallestSupercellWithinStrain() {
        int[][][] same = InterfaceModeler.matchLattices(SQUARE4, SQUARE4, 0.01, 4);
        assertEquals(1, det(same[0]));
        assertEquals(1, det(same[1]));

        // 3 * 4 = 4 * 3 = 12, so an area of 144 is 9 cells of 16 A^2 and 16 cells of 9 A^2.
        int[][][] exact = InterfaceModeler.matchLattices(SQUARE4, SQUARE3, 0.001, 16);
        assertEquals(9, det(exact[0]));
        assertEquals(16, det(exact[1]));
        for (int i = 0; i < 2; i++) {
            assertEquals(12.0, length(exact[0][i], SQUARE4), 1.0e-9);
            assertEquals(12.0, length(exact[1][i], SQUARE3), 1.0e-9);
        }

        // 5 cells of 16 A^2 make 80 and 9 cells of 9 A^2 make 81; a vector of sqrt(80) = 8.944
        // against 9.0 differs by 0.6 %.
        int[][][] strained = InterfaceModeler.matchLattices(SQUARE4, SQUARE3, 0.05, 16);
        assertEquals(5, det(strained[0]));
        assertEquals(9, det(strained[1]));
        for (int i = 0; i < 2; i++) {
            assertEquals(1.0, length(strained[0][i], SQUARE4) / length(strained[1][i], SQUARE3), 0.05);
        }

        // At 0.1 % the exact match needs 16 cells of the second lattice, more than the limit of 8,
        // so none is found.
        assertNull(InterfaceModeler.matchLattices(SQUARE4, SQUARE3, 0.001, 8));
    }
}
