/*
 * Reads the first molecule of an MDL V2000 file. The counts line gives the number of atoms, each
 * atom line gives x, y, z and the element, and createMolecule puts the atoms in a box.
 */
package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

/**
 * MDL MOL / SDF (V2000), first record: three header lines, the counts line, then the atom block
 * "x y z element ...". A molecule, put in a cubic box.
 */
class SDFReader extends AtomsReader {

	SDFReader(File file) throws IOException {
		super(file);
	}

	@Override
	public Cell readCell() throws IOException {
		String counts = null;
		// Header lines may be blank, so they are read raw rather than with nextLine; the fourth
		// line read is the counts line.
		for (int i = 0; i < 4; i++) {
			counts = this.reader.readLine();
			if (counts == null) {
				throw new IOException("unexpected end of file");
			}
		}

		if (!counts.contains("V2000") || counts.length() < 3) {
			throw new IOException("not a V2000 file");
		}

		// the counts line is of fixed width: its first 3 columns hold the number of atoms
		int natom = (int) parseDouble(counts.substring(0, 3).trim());

		List<Atom> atoms = new ArrayList<>();
		for (int i = 0; i < natom; i++) {
			String[] words = this.nextLine().split("\\s+");
			if (words.length < 4) {
				throw new IOException("bad atom line: " + String.join(" ", words));
			}
			atoms.add(new Atom(words[3], parseDouble(words[0]), parseDouble(words[1]), parseDouble(words[2])));
		}

		return createMolecule(atoms);
	}
}
