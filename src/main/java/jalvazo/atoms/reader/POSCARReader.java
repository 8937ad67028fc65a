package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

/**
 * VASP 5 POSCAR / CONTCAR: comment, scale factor (a negative one is the volume), three lattice
 * vectors, species, counts, optional "Selective dynamics", "Direct" or "Cartesian", positions.
 */
class POSCARReader extends AtomsReader {

	POSCARReader(File file) throws IOException {
		super(file);
	}

	private double[] readVector() throws IOException {
		String[] words = this.nextLine().split("\\s+");
		if (words.length < 3) {
			throw new IOException("bad vector: " + String.join(" ", words));
		}
		return new double[] { parseDouble(words[0]), parseDouble(words[1]), parseDouble(words[2]) };
	}

	@Override
	public Cell readCell() throws IOException {
		this.reader.readLine();
		double scale = parseDouble(this.nextLine().split("\\s+")[0]);

		double[][] lattice = { this.readVector(), this.readVector(), this.readVector() };
		if (scale < 0.0) {
			scale = Math.cbrt(-scale / Math.abs(Matrix3D.determinant(lattice)));
		}
		for (double[] vector : lattice) {
			for (int i = 0; i < 3; i++) {
				vector[i] *= scale;
			}
		}

		String[] species = this.nextLine().split("\\s+");
		String[] counts = this.nextLine().split("\\s+");
		if (species.length != counts.length || Character.isDigit(species[0].charAt(0))) {
			throw new IOException("no species line (VASP 5 format is needed)");
		}

		String mode = this.nextLine();
		if (mode.toLowerCase().startsWith("s")) {
			mode = this.nextLine();
		}
		boolean cartesian = "ck".indexOf(Character.toLowerCase(mode.charAt(0))) >= 0;

		Cell cell = newCell(lattice);
		for (int i = 0; i < species.length; i++) {
			int natom = (int) parseDouble(counts[i]);
			for (int j = 0; j < natom; j++) {
				double[] pos = this.readVector();
				if (cartesian) {
					cell.addAtom(new Atom(species[i], scale * pos[0], scale * pos[1], scale * pos[2]));
				} else {
					cell.addAtom(species[i], pos[0], pos[1], pos[2]);
				}
			}
		}
		return cell;
	}
}
