/*
 * Checks Cell's conversion between fractional and Cartesian positions, its volume, and the two
 * ways moveLattice can treat atoms. It also checks that a lattice with no volume is rejected both
 * when a cell is built and when its lattice is moved.
 */
package jalvazo.atoms.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.exception.ZeroVolumCellException;

class CellTest {

	/**
	 * Each row is one lattice vector; the determinant is 3 × 4 × 5 = 60.
	 */
	private static final double[][] LATTICE = { { 3.0, 0.0, 0.0 }, { 1.0, 4.0, 0.0 }, { 0.5, 0.5, 5.0 } };

	@Test
	void testFractionalCartesianRoundTrip() throws Exception {
		Cell cell = new Cell(LATTICE);
		cell.addAtom("Si", 0.25, 0.5, 0.75);
		double[] pos = cell.listAtoms()[0].getPosition();
		// 0.25·(3,0,0) + 0.5·(1,4,0) + 0.75·(0.5,0.5,5) = (1.625, 2.375, 3.75).
		assertArrayEquals(new double[] { 1.625, 2.375, 3.75 }, pos, 1.0e-12);
		assertArrayEquals(new double[] { 0.25, 0.5, 0.75 }, cell.convertToLatticePosition(pos[0], pos[1], pos[2]), 1.0e-12);
		assertEquals(60.0, cell.getVolume(), 1.0e-12);
	}

	@Test
	void testMoveLatticeModes() throws Exception {
		Cell cell = new Cell(LATTICE);
		cell.addAtom("O", 0.5, 0.5, 0.5);
		cell.addAtom(new Atom("X", 1.0, 1.0, 1.0));
		// With false the count is 1 of the 2 atoms, leaving out the X atom.
		assertEquals(1, cell.numAtoms(false));

		double[][] doubled = { { 6.0, 0.0, 0.0 }, { 2.0, 8.0, 0.0 }, { 1.0, 1.0, 10.0 } };
		// KEEP_ATOMS leaves the O atom's Cartesian position, 0.5 × the sum of the rows = (2.25,
		// 2.25, 2.5), unchanged in the doubled lattice.
		cell.moveLattice(doubled, Cell.KEEP_ATOMS);
		assertArrayEquals(new double[] { 2.25, 2.25, 2.5 }, cell.listAtoms()[0].getPosition(), 1.0e-12);

		// MOVE_ATOMS keeps the fraction instead: (2.25, 2.25, 2.5) is 0.25 of each doubled vector,
		// and 0.25 × the sum of LATTICE's rows = (1.125, 1.125, 1.25).
		cell.moveLattice(LATTICE, Cell.MOVE_ATOMS);
		assertArrayEquals(new double[] { 1.125, 1.125, 1.25 }, cell.listAtoms()[0].getPosition(), 1.0e-12);
	}

	@Test
	void testZeroVolumeIsRejected() throws Exception {
		// The third row is the sum of the first two, so the volume is zero.
		double[][] flat = { { 1.0, 0.0, 0.0 }, { 0.0, 1.0, 0.0 }, { 1.0, 1.0, 0.0 } };
		assertThrows(ZeroVolumCellException.class, () -> new Cell(flat));

		Cell cell = new Cell(LATTICE);
		assertThrows(ZeroVolumCellException.class, () -> cell.moveLattice(flat, Cell.MOVE_ATOMS));
		// The rejected move leaves the lattice exactly as it was.
		assertArrayEquals(LATTICE, cell.copyLattice());
	}
}
