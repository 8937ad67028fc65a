/*
 * Reads an XYZ file and boxes its atoms as a molecule. When the comment line carries a Lattice
 * value, its nine numbers become the rows a, b and c of a periodic cell instead.
 */
package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

/**
 * XYZ: the number of atoms, a comment, then "element x y z" lines (Angstrom). A molecule, put in a
 * cubic box, unless the comment holds an extended-XYZ Lattice="ax ay az bx by bz cx cy cz".
 */
class XYZReader extends AtomsReader {

	private static final Pattern LATTICE = Pattern.compile("Lattice=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	XYZReader(File file) throws IOException {
		super(file);
	}

	@Override
	public Cell readCell() throws IOException {
		int natom = (int) parseDouble(this.nextLine().split("\\s+")[0]);

		// Read raw because the comment may be empty, and nextLine would skip it and use up the
		// first atom line.
		String comment = this.reader.readLine();
		Matcher matcher = LATTICE.matcher(comment == null ? "" : comment);

		List<Atom> atoms = new ArrayList<>();
		for (int i = 0; i < natom; i++) {
			String[] words = this.nextLine().split("\\s+");
			if (words.length < 4) {
				throw new IOException("bad atom line: " + String.join(" ", words));
			}
			atoms.add(new Atom(words[0], parseDouble(words[1]), parseDouble(words[2]), parseDouble(words[3])));
		}

		if (!matcher.find()) {
			return createMolecule(atoms);
		}

		String[] words = matcher.group(1).trim().split("\\s+");
		if (words.length < 9) {
			throw new IOException("bad Lattice: " + matcher.group(1));
		}

		double[][] lattice = new double[3][3];
		for (int i = 0; i < 9; i++) {
			// Numbers are taken row by row: the first three form a, the next three b and the last
			// three c. Words after the ninth are ignored.
			lattice[i / 3][i % 3] = parseDouble(words[i]);
		}

		Cell cell = newCell(lattice);
		for (Atom atom : atoms) {
			cell.addAtom(atom);
		}
		return cell;
	}
}
