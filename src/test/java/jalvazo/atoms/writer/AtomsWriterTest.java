/*
 * Writes a triclinic Na–Cl cell through AtomsWriter in three formats and imports each file through
 * AtomsImporter into a second cell. It then compares lattice parameters, atom names and fractional
 * positions. Both tools run with their file choosers off, so the name and directory set on them
 * decide the file. Importing a missing file is also checked.
 */
package jalvazo.atoms.writer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.FXTestSupport;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.reader.AtomsImporter;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.SilentMode;
import jalvazo.com.math.Matrix3D;

class AtomsWriterTest {

	@TempDir
	File directory;

	/**
	 * The viewers are JavaFX nodes built outside onFX, so the toolkit must already be running.
	 */
	@BeforeAll
	static void startToolkit() {
		FXTestSupport.startToolkit();
	}

	/**
	 * A triclinic model written without a chooser (format by the name's extension) is imported
	 * back with its cell and fractional positions, in each format; a missing file imports nothing.
	 */
	@Test
	void roundTripsModel() throws Exception {
		// All three angles differ from 90 degrees, so a format that dropped an angle would fail
		// the comparison.
		Cell cell = new Cell(new double[][] { { 4.0, 0.0, 0.0 }, { 1.0, 4.5, 0.0 }, { 0.5, 0.7, 5.0 } });
		cell.addAtom("Na", 0.0, 0.0, 0.0);
		cell.addAtom("Cl", 0.5, 0.5, 0.5);
		cell.addAtom("Cl", 0.25, 0.1, 0.75);
		AtomsWriter writer = new AtomsWriter(new AtomsViewer(cell, 100.0, SilentMode.SILENT));
		// With the chooser off, writeCell uses the directory and name set here and returns the
		// file it wrote.
		writer.setFileChoosable(false);
		writer.setDirectory(this.directory);
		Cell cell2 = new Cell(Matrix3D.unit(1.0));
		AtomsImporter importer = new AtomsImporter(new AtomsViewer(cell2, 100.0, SilentMode.SILENT));
		importer.setFileChoosable(false);
		importer.setDirectory(this.directory);

		for (String name : new String[] { "m.cif", "m.xyz", "m.vasp" }) {
			writer.setName(name);
			File file = writer.writeCell(false);
			assertEquals(new File(this.directory, name), file);

			importer.setName(name);
			// importCell returns the file it read, and fills cell2 in place.
			assertEquals(file, importer.importCell());

			double[] params = { cell.getA(), cell.getB(), cell.getC(), cell.getAlpha(), cell.getBeta(), cell.getGamma() };
			assertArrayEquals(params, new double[] { cell2.getA(), cell2.getB(), cell2.getC(), cell2.getAlpha(),
					cell2.getBeta(), cell2.getGamma() }, 1.0e-5, name);
			Atom[] atoms = cell.listAtoms();
			Atom[] atoms2 = cell2.listAtoms();
			assertEquals(atoms.length, atoms2.length, name);
			for (int i = 0; i < atoms.length; i++) {
				assertEquals(atoms[i].getName(), atoms2[i].getName(), name);
				// Atoms must come back in the same order; positions are compared as fractional
				// coordinates of each cell, within 1e-6.
				assertArrayEquals(cell.convertToLatticePosition(atoms[i].getX(), atoms[i].getY(), atoms[i].getZ()),
						cell2.convertToLatticePosition(atoms2[i].getX(), atoms2[i].getY(), atoms2[i].getZ()), 1.0e-6, name);
			}
		}

		importer.setName("missing.cif");
		// A missing file gives null instead of an exception.
		assertNull(importer.importCell());
	}
}
