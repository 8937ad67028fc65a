package jalvazo.spacegroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

class SpaceGroupTest {

	private static final double A = 5.64;

	@Test
	void primitiveAndStandardCellsOfFcc() throws Exception {
		// rock salt, conventional cell of 8 atoms -> primitive cell of 2 atoms, a quarter of the volume
		Cell salt = new Cell(new double[][] { { A, 0, 0 }, { 0, A, 0 }, { 0, 0, A } });
		double[][] fcc = { { 0, 0, 0 }, { 0, 0.5, 0.5 }, { 0.5, 0, 0.5 }, { 0.5, 0.5, 0 } };
		for (double[] p : fcc) {
			salt.addAtom(new Atom("Na", p[0] * A, p[1] * A, p[2] * A));
			salt.addAtom(new Atom("Cl", (p[0] + 0.5) * A, p[1] * A, p[2] * A));
		}
		assertTrue(new SpaceGroup(salt).toPrimitiveCell());
		assertEquals(2, salt.numAtoms());
		assertEquals(A * A * A / 4.0, salt.getVolume(), 1.0e-6);
		assertTrue(salt.listAtoms()[0].getName().matches("Na|Cl"));
		assertTrue(!salt.listAtoms()[0].getName().equals(salt.listAtoms()[1].getName()));

		// primitive fcc copper -> conventional standard cell of 4 atoms
		double h = 3.61 / 2.0;
		Cell copper = new Cell(new double[][] { { 0, h, h }, { h, 0, h }, { h, h, 0 } });
		copper.addAtom(new Atom("Cu", 0, 0, 0));
		assertTrue(new SpaceGroup(copper).toStandardCell());
		assertEquals(4, copper.numAtoms());
		assertEquals(3.61, copper.getA(), 1.0e-6);
		assertEquals(90.0, copper.getGamma(), 1.0e-6);
	}
}
