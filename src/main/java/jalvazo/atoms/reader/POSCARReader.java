/*
 * Reads a VASP 5 POSCAR or CONTCAR line by line in file order. The scale fixes the lattice, the
 * species and counts lines fix how many position lines follow, and the mode line chooses
 * fractional or Cartesian input. Each atom is named after its species, and with Selective dynamics
 * its flags become fixedX, fixedY and fixedZ properties.
 */
package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

/**
 * VASP 5 POSCAR / CONTCAR: comment, scale factor (a negative one is the volume), three lattice
 * vectors, species, counts, optional "Selective dynamics", "Direct" or "Cartesian", positions
 * (with "Selective dynamics", each followed by three flags, T free and F fixed).
 */
class POSCARReader extends AtomsReader {

	/**
	 * The atom's properties set by the flags of "Selective dynamics" (F: fixed along that axis).
	 */
	private static final String[] FIXED_KEYS = { "fixedX", "fixedY", "fixedZ" };

	POSCARReader(File file) throws IOException {
		super(file);
	}

	private String[] readWords() throws IOException {
		String[] words = this.nextLine().split("\\s+");
		if (words.length < 3) {
			throw new IOException("bad vector: " + String.join(" ", words));
		}
		return words;
	}

	private double[] readVector() throws IOException {
		return toVector(this.readWords());
	}

	private static double[] toVector(String[] words) throws IOException {
		return new double[] { parseDouble(words[0]), parseDouble(words[1]), parseDouble(words[2]) };
	}

	@Override
	public Cell readCell() throws IOException {
		// The comment line is read raw because nextLine would skip an empty comment and take the
		// scale line as the comment.
		this.reader.readLine();
		double scale = parseDouble(this.nextLine().split("\\s+")[0]);

		double[][] lattice = { this.readVector(), this.readVector(), this.readVector() };
		if (scale < 0.0) {
			// A negative scale is the target volume: the factor is the cube root of that volume
			// over the unscaled one. Example: -1000 with an unscaled volume of 125 gives a factor
			// of 2.
			scale = Math.cbrt(-scale / Math.abs(Matrix3D.determinant(lattice)));
		}
		for (double[] vector : lattice) {
			for (int i = 0; i < 3; i++) {
				vector[i] *= scale;
			}
		}

		String[] species = this.nextLine().split("\\s+");
		String[] counts = this.nextLine().split("\\s+");
		// A VASP 4 file has counts where the species should be, so a leading digit is rejected.
		if (species.length != counts.length || Character.isDigit(species[0].charAt(0))) {
			throw new IOException("no species line (VASP 5 format is needed)");
		}

		String mode = this.nextLine();
		boolean selective = mode.toLowerCase().startsWith("s");
		if (selective) {
			mode = this.nextLine();
		}
		// A mode starting with c or k means Cartesian positions, scaled by the same factor as the
		// lattice; anything else is read as fractional.
		boolean cartesian = "ck".indexOf(Character.toLowerCase(mode.charAt(0))) >= 0;

		Cell cell = newCell(lattice);
		for (int i = 0; i < species.length; i++) {
			int natom = (int) parseDouble(counts[i]);
			for (int j = 0; j < natom; j++) {
				String[] words = this.readWords();
				double[] pos = toVector(words);
				if (cartesian) {
					pos = new double[] { scale * pos[0], scale * pos[1], scale * pos[2] };
				} else {
					pos = cell.convertToCartesianPosition(pos[0], pos[1], pos[2]);
				}
				Atom atom = new Atom(species[i], pos[0], pos[1], pos[2]);
				cell.addAtom(atom);
				for (int k = 0; selective && k < 3 && k + 3 < words.length; k++) {
					// Flags are set only when present, and any flag other than F marks the axis as
					// free.
					atom.setProperty(FIXED_KEYS[k], "F".equalsIgnoreCase(words[k + 3]));
				}
			}
		}
		return cell;
	}
}
