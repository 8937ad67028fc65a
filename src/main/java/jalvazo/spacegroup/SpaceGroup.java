/*
 * Runs spglib's standardization on a Cell and writes the result back into that same Cell. The
 * three public conversions only choose the toPrimitive and noIdealize flags for one shared
 * routine. That routine flattens the lattice, numbers the atom names as integer types, calls the
 * native function, and rebuilds lattice and atoms from the arrays the call filled in. Names
 * survive the round trip through the names list, whose index is the type number.
 */
package jalvazo.spacegroup;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;

/**
 * Crystal symmetry of a cell, found by spglib (the shared library libsymspg, called through JNA).
 * Each conversion replaces the cell's lattice and atoms in place; atom names are kept.
 */
public class SpaceGroup {

	/**
	 * symmetry tolerance (Angstrom) used when none is given: loose enough for positions read from files.
	 */
	public static final double DEFAULT_TOLERANCE = 0.01;

	/**
	 * the part of spglib's C API in use. JNA finds the versioned libsymspg.so.1 by the name "symspg".
	 */
	private interface Spglib extends Library {
		/**
		 * The library is loaded once, on first use of the interface, and every SpaceGroup instance
		 * shares it.
		 */
		Spglib INSTANCE = Native.load("symspg", Spglib.class);

		/**
		 * Fills lattice, position and types in place and returns the new atom count, or 0 on
		 * failure; the arrays must have room for a larger cell.
		 */
		int spg_standardize_cell(double[] lattice, double[] position, int[] types, int numAtom,
				int toPrimitive, int noIdealize, double symprec);
	}

	private Cell cell;

	private double tolerance;

	public SpaceGroup(Cell cell) {
		this(cell, DEFAULT_TOLERANCE);
	}

	/**
	 * @param tolerance symmetry tolerance in Angstrom (spglib's symprec)
	 */
	public SpaceGroup(Cell cell, double tolerance) {
		this.cell = cell;
		this.tolerance = tolerance;
	}

	/**
	 * converts the cell to the conventional standard cell, atoms kept where they are.
	 * @return false when no symmetry could be found (the cell is unchanged)
	 */
	public boolean toStandardCell() {
		return this.standardize(false, true);
	}

	/**
	 * converts the cell to the primitive standard cell, atoms kept where they are.
	 */
	public boolean toPrimitiveCell() {
		return this.standardize(true, true);
	}

	/**
	 * converts the cell to the conventional standard cell with lattice and atoms symmetrized.
	 */
	public boolean toRefinedCell() {
		return this.standardize(false, false);
	}

	private boolean standardize(boolean toPrimitive, boolean noIdealize) {
		if (this.cell == null) {
			return false;
		}

		Atom[] atoms = this.cell.listAtoms();
		// An empty cell gives false before any native call is made.
		if (atoms.length < 1) {
			return false;
		}

		// spglib: columns of the lattice are a, b, c; positions fractional; room for 4x atoms.
		double[][] latt = this.cell.copyLattice();
		double[] lattice = new double[9];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Transposes because latt[j] is vector j, while spglib wants each vector as a
				// column of a row-major 3x3; lattice[1] is therefore the x component of b.
				lattice[3 * i + j] = latt[j][i];
			}
		}

		List<String> names = new ArrayList<>();
		// Sized at four times the atom count because the returned conventional cell can hold up to
		// four times as many atoms; on input only the first atoms.length entries are filled.
		int[] types = new int[4 * atoms.length];
		double[] position = new double[12 * atoms.length];
		for (int i = 0; i < atoms.length; i++) {
			String name = atoms[i].getName();
			if (!names.contains(name)) {
				names.add(name);
			}
			// Types follow first-seen order: the names Na, Cl, Na give types 0, 1, 0.
			types[i] = names.indexOf(name);
			double[] frac = this.cell.convertToLatticePosition(atoms[i].getX(), atoms[i].getY(), atoms[i].getZ());
			System.arraycopy(frac, 0, position, 3 * i, 3);
		}

		int numAtom = Spglib.INSTANCE.spg_standardize_cell(lattice, position, types, atoms.length,
				toPrimitive ? 1 : 0, noIdealize ? 1 : 0, this.tolerance);
		// On 0 the cell is untouched, because nothing is written back before this check.
		if (numAtom < 1) {
			System.out.println("[SpaceGroup] spglib found no symmetry, the cell is unchanged.");
			return false;
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Reverses the transpose above, turning the returned columns back into vectors.
				latt[j][i] = lattice[3 * i + j];
			}
		}

		try {
			// The new lattice must be in place before the atoms are rebuilt, because the
			// fractional-to-Cartesian conversion below uses it.
			this.cell.moveLattice(latt, Cell.KEEP_ATOMS);
		} catch (ZeroVolumCellException e) {
			e.printStackTrace();
			return false;
		}

		// Atoms are replaced wholesale rather than moved, since their number can change.
		this.cell.removeAllAtoms();
		for (int i = 0; i < numAtom; i++) {
			double[] pos = this.cell.convertToCartesianPosition(position[3 * i], position[3 * i + 1], position[3 * i + 2]);
			this.cell.addAtom(new Atom(names.get(types[i]), pos[0], pos[1], pos[2]));
		}

		return true;
	}
}
