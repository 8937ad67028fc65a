/*
 * Models a periodic cell as a lattice whose rows are the vectors a, b and c, kept together with
 * its inverse so that positions convert both ways as row vectors: Cartesian = fractional ×
 * lattice, and fractional = Cartesian × inverse. Atoms are stored as Cartesian positions in
 * insertion order. The list methods hand out the live Atom objects, so moving one moves it in the
 * cell. The constructor and moveLattice go through setLattice, which rejects near-zero volumes
 * before changing any field.
 */
package jalvazo.atoms.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.math.Matrix3D;

/**
 * A periodic cell: three lattice vectors (rows a, b, c of a 3x3 matrix, Cartesian, Angstrom), its
 * atoms (Cartesian positions) and boolean properties (keys in CellProperty.KEYS, e.g. "molecule").
 */
public class Cell {

	/**
	 * moveLattice: atoms keep their fractional coordinates, i.e. follow the lattice.
	 */
	public static final int MOVE_ATOMS = 1;

	/**
	 * moveLattice: atoms keep their Cartesian positions.
	 */
	public static final int KEEP_ATOMS = 2;

	/**
	 * Threshold on |det(lattice)| in cubic Angstrom; below it the lattice counts as flat and is
	 * rejected.
	 */
	private static final double MIN_VOLUME = 1.0e-6;

	private double[][] lattice;

	private double[][] inverse;

	private List<Atom> atoms;

	private Map<String, Boolean> properties;

	public Cell(double[][] lattice) throws ZeroVolumCellException {
		this.atoms = new ArrayList<>();
		this.properties = new HashMap<>();
		this.setLattice(lattice);
	}

	private void setLattice(double[][] lattice) throws ZeroVolumCellException {
		if (!Matrix3D.isAvailable(lattice) || Math.abs(Matrix3D.determinant(lattice)) < MIN_VOLUME) {
			throw new ZeroVolumCellException("lattice has no volume");
		}

		// Rows are copied into a fresh matrix so later changes to the caller's array cannot alter
		// the cell. Lattice and inverse are always replaced together.
		double[][] newLattice = Matrix3D.zero();
		for (int i = 0; i < 3; i++) {
			System.arraycopy(lattice[i], 0, newLattice[i], 0, 3);
		}

		this.lattice = newLattice;
		this.inverse = Matrix3D.invert(newLattice);
	}

	/**
	 * @return a copy of the lattice, rows a, b, c
	 */
	public double[][] copyLattice() {
		return Matrix3D.copy(this.lattice);
	}

	/**
	 * Replaces the lattice. mode MOVE_ATOMS keeps the atoms' fractional coordinates, any other mode
	 * (KEEP_ATOMS) their Cartesian positions. Nothing changes when the new lattice has no volume.
	 */
	public void moveLattice(double[][] lattice, int mode) throws ZeroVolumCellException {
		// The old inverse must be taken before setLattice replaces it, because it turns each
		// atom's position back into fractions. Example: a cubic edge going from 5 to 10 takes an
		// atom at x = 2.5 (fraction 0.5) to x = 5.
		double[][] oldInverse = this.inverse;
		this.setLattice(lattice);

		if (mode != MOVE_ATOMS) {
			return;
		}

		for (Atom atom : this.atoms) {
			double[] frac = Matrix3D.mult(atom.getPosition(), oldInverse);
			double[] pos = Matrix3D.mult(frac, this.lattice);
			atom.moveTo(pos[0], pos[1], pos[2]);
		}
	}

	private static double norm(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	private static double angle(double[] v1, double[] v2) {
		double dot = v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
		double cos = dot / (norm(v1) * norm(v2));
		// Rounding can push the cosine just past ±1, where acos returns NaN, so it is clamped
		// first.
		return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
	}

	public double getA() {
		return norm(this.lattice[0]);
	}

	public double getB() {
		return norm(this.lattice[1]);
	}

	public double getC() {
		return norm(this.lattice[2]);
	}

	/**
	 * @return the angle between b and c, in degrees
	 */
	public double getAlpha() {
		return angle(this.lattice[1], this.lattice[2]);
	}

	/**
	 * @return the angle between c and a, in degrees
	 */
	public double getBeta() {
		return angle(this.lattice[2], this.lattice[0]);
	}

	/**
	 * @return the angle between a and b, in degrees
	 */
	public double getGamma() {
		return angle(this.lattice[0], this.lattice[1]);
	}

	public double getVolume() {
		return Math.abs(Matrix3D.determinant(this.lattice));
	}

	/**
	 * @return the fractional coordinates of a Cartesian position
	 */
	public double[] convertToLatticePosition(double x, double y, double z) {
		// Example: with lattice rows (2,0,0), (0,3,0) and (0,0,4), the position (1, 1.5, 2) gives
		// the fractions (0.5, 0.5, 0.5). convertToCartesianPosition does the reverse.
		return Matrix3D.mult(new double[] { x, y, z }, this.inverse);
	}

	/**
	 * @return the Cartesian position of fractional coordinates
	 */
	public double[] convertToCartesianPosition(double a, double b, double c) {
		return Matrix3D.mult(new double[] { a, b, c }, this.lattice);
	}

	public int numAtoms() {
		return this.atoms.size();
	}

	/**
	 * @param all true: every atom; false: only atoms whose name is a known element
	 */
	public int numAtoms(boolean all) {
		return all ? this.atoms.size() : this.listAtoms(false).length;
	}

	/**
	 * @return every atom (the atoms themselves) in a new array, in cell order
	 */
	public Atom[] listAtoms() {
		return this.atoms.toArray(new Atom[0]);
	}

	/**
	 * @param all true: every atom; false: only atoms whose name is a known element
	 */
	public Atom[] listAtoms(boolean all) {
		if (all) {
			return this.listAtoms();
		}

		List<Atom> list = new ArrayList<>();
		for (Atom atom : this.atoms) {
			// An atom counts as an element when ElementUtil gives its name an atomic number above
			// zero; other labels are left out.
			if (ElementUtil.getAtomicNumber(atom.getName()) > 0) {
				list.add(atom);
			}
		}
		return list.toArray(new Atom[0]);
	}

	public void addAtom(Atom atom) {
		if (atom == null) {
			return;
		}

		this.atoms.add(atom);
	}

	/**
	 * Adds an atom at FRACTIONAL coordinates (a, b, c), e.g. (0.5, 0.5, 0.5) is the cell's centre.
	 */
	public void addAtom(String name, double a, double b, double c) {
		double[] pos = this.convertToCartesianPosition(a, b, c);
		this.atoms.add(new Atom(name, pos[0], pos[1], pos[2]));
	}

	public void removeAtom(Atom atom) {
		if (atom == null) {
			return;
		}

		// Atom does not override equals, so this removes the first entry that is this very object;
		// a copy with the same values stays.
		this.atoms.remove(atom);
	}

	public void removeAllAtoms() {
		this.atoms.clear();
	}

	/**
	 * Overwrites the other cell's lattice, atoms (as copies) and properties with this cell's.
	 */
	public boolean copyTo(Cell cell) {
		if (cell == null) {
			return false;
		}
		if (cell == this) {
			return true;
		}

		// The inverse is copied rather than recomputed, since it already belongs to this lattice.
		// Atoms are copied one by one so the two cells never share Atom objects. Whatever the
		// target held before is discarded.
		cell.lattice = Matrix3D.copy(this.lattice);
		cell.inverse = Matrix3D.copy(this.inverse);
		cell.atoms.clear();
		for (Atom atom : this.atoms) {
			cell.atoms.add(atom.copy());
		}
		cell.properties.clear();
		cell.properties.putAll(this.properties);
		return true;
	}

	/**
	 * @return a deep copy, or null if it cannot be made
	 */
	public Cell copyCell() {
		try {
			Cell cell = new Cell(this.lattice);
			this.copyTo(cell);
			return cell;
		} catch (ZeroVolumCellException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean hasProperty(String key) {
		// True for any stored key, even one whose value is false; booleanProperty tells those
		// apart.
		return key != null && this.properties.containsKey(key);
	}

	/**
	 * @return the property's value, false when absent
	 */
	public boolean booleanProperty(String key) {
		if (key == null) {
			return false;
		}

		Boolean value = this.properties.get(key);
		return value != null && value.booleanValue();
	}

	public void setProperty(String key, boolean value) {
		if (key == null) {
			return;
		}

		this.properties.put(key, value);
	}

	public void removeProperty(String key) {
		if (key == null) {
			return;
		}

		this.properties.remove(key);
	}
}
