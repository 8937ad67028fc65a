/*
 * Checks that AtomsReader picks a reader by file name and builds cells from CIF, XYZ, SDF and
 * POSCAR test resources. read opens a classpath resource through the reader the factory chooses
 * and always closes it. count tallies atoms by name, so the checks can cover symmetry expansion,
 * the box placed around molecules and scaled positions.
 */
package jalvazo.atoms.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

class AtomsReaderTest {

	/**
	 * Asserts the file is recognised before asking for a reader, and closes the reader even when
	 * readCell throws.
	 */
	private static Cell read(String name) throws IOException, URISyntaxException {
		File file = new File(AtomsReaderTest.class.getResource(name).toURI());
		assertTrue(AtomsReader.isToBeInstance(file.getPath()));
		AtomsReader reader = AtomsReader.getInstance(file);
		try {
			return reader.readCell();
		} finally {
			reader.close();
		}
	}

	/**
	 * The name is the receiver of equals, so an atom with a null name counts as a non-match.
	 */
	private static int count(Cell cell, String name) {
		int n = 0;
		for (Atom atom : cell.listAtoms()) {
			n += name.equals(atom.getName()) ? 1 : 0;
		}
		return n;
	}

	@Test
	void testCIFAppliesSymmetryAndMergesImages() throws Exception {
		Cell cell = read("nacl.cif");
		assertEquals(5.64, cell.getA(), 1.0e-9);
		assertEquals(90.0, cell.getBeta(), 1.0e-9);
		// Four atoms of each element are expected once symmetry has been applied and repeated
		// images merged.
		assertEquals(4, count(cell, "Na"));
		assertEquals(4, count(cell, "Cl"));
		assertFalse(cell.booleanProperty("molecule"));
	}

	@Test
	void testMoleculesAreBoxed() throws Exception {
		Cell water = read("water.xyz");
		assertEquals(3, water.numAtoms());
		assertTrue(water.booleanProperty("molecule"));
		// A molecule gets a periodic box and is flagged "molecule"; the expected c adds 10.0 to
		// 1.514.
		assertEquals(1.514 + 10.0, water.getC(), 1.0e-9);
		assertArrayEquals(new double[] { 5.757, 5.757, 5.757 + 0.293 }, water.listAtoms()[0].getPosition(), 1.0e-9);

		Cell co2 = read("co2.sdf");
		assertEquals(1, count(co2, "C"));
		assertEquals(2, count(co2, "O"));
		assertEquals(12.32, co2.getA(), 1.0e-9);
		// The carbon's x, 6.16, is half of a = 12.32.
		assertEquals(6.16, co2.listAtoms()[0].getX(), 1.0e-9);
	}

	@Test
	void testPOSCARScalesCartesian() throws Exception {
		Cell cell = read("POSCAR");
		assertEquals(3.0, cell.getB(), 1.0e-9);
		assertEquals("Cl", cell.listAtoms()[1].getName());
		// Cartesian (1.5, 1.5, 1.5) converts to fraction 0.5 of a cell with b = 3.0, and the
		// second atom, Cl, sits exactly there.
		assertArrayEquals(new double[] { 0.5, 0.5, 0.5 }, cell.convertToLatticePosition(1.5, 1.5, 1.5), 1.0e-9);
		assertArrayEquals(new double[] { 1.5, 1.5, 1.5 }, cell.listAtoms()[1].getPosition(), 1.0e-9);
	}

	@Test
	void testUnknownFormat() {
		assertFalse(AtomsReader.isToBeInstance("model.txt"));
		// An unknown extension is refused both by the check and by getInstance, which throws
		// IOException.
		assertThrows(IOException.class, () -> AtomsReader.getInstance(new File("model.txt")));
	}
}
