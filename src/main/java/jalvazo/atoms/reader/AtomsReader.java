/*
 * Base of the file readers. getInstance maps a file name to a format and builds the matching
 * reader, which opens the file at once; the caller then calls readCell and close. Subclasses share
 * nextLine, the helpers parseDouble and newCell, which rethrow their errors as IOException, and
 * createMolecule, which puts a list of Cartesian atoms into a cubic box.
 */
package jalvazo.atoms.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.com.math.Matrix3D;

/**
 * Reads a cell from a model file; getInstance picks the reader by the file's name:
 * *.cif (CIF), *.xyz (XYZ), *.sdf and *.mol (MDL V2000), *.vasp, *.poscar, POSCAR* and CONTCAR* (VASP 5).
 */
public abstract class AtomsReader {

	/**
	 * Vacuum added to a molecule's largest extent to give the edge of its cubic box, in Angstrom.
	 */
	protected static final double MOLECULE_VACUUM = 10.0;

	protected BufferedReader reader;

	protected AtomsReader(File file) throws IOException {
		this.reader = new BufferedReader(new FileReader(file));
	}

	private static String getFormat(String fileName) {
		fileName = fileName == null ? null : new File(fileName.trim()).getName();
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}

		// Only the last path component is inspected, in lower case. Examples: POSCAR_relaxed and
		// CONTCAR give vasp, Si.vasp gives vasp, and benzene.MOL gives sdf. A name with no dot or
		// an unknown extension gives null.
		String name = fileName.toLowerCase();
		if (name.startsWith("poscar") || name.startsWith("contcar") || name.endsWith(".poscar") || name.endsWith(".vasp")) {
			return "vasp";
		}

		int index = name.lastIndexOf('.');
		String ext = index < 0 ? "" : name.substring(index + 1);
		switch (ext) {
		case "cif":
		case "xyz":
		case "sdf":
			return ext;
		case "mol":
			return "sdf";
		default:
			return null;
		}
	}

	/**
	 * @return true when the file's name is of a format that can be read
	 */
	public static boolean isToBeInstance(String fileName) {
		return getFormat(fileName) != null;
	}

	/**
	 * @return the reader of the file's format; IOException when the format is unknown
	 */
	public static AtomsReader getInstance(File file) throws IOException {
		if (file == null) {
			throw new IOException("no file");
		}

		String format = getFormat(file.getName());
		if (format == null) {
			throw new IOException("unknown format: " + file.getName());
		}

		switch (format) {
		case "cif":
			return new CIFReader(file);
		case "xyz":
			return new XYZReader(file);
		case "sdf":
			return new SDFReader(file);
		default:
			return new POSCARReader(file);
		}
	}

	/**
	 * Reads the file.
	 * @return the cell; IOException when the file cannot be read or is malformed
	 */
	public abstract Cell readCell() throws IOException;

	public void close() throws IOException {
		this.reader.close();
	}

	/**
	 * @return the next line that is not blank, trimmed; IOException at the end of the file
	 */
	protected String nextLine() throws IOException {
		String line = null;
		// Blank lines are skipped, so subclasses use reader.readLine directly where a line may be
		// empty, such as a comment or header line.
		while ((line = this.reader.readLine()) != null) {
			line = line.trim();
			if (!line.isEmpty()) {
				return line;
			}
		}
		throw new IOException("unexpected end of file");
	}

	protected static Cell newCell(double[][] lattice) throws IOException {
		try {
			return new Cell(lattice);
		} catch (ZeroVolumCellException e) {
			throw new IOException(e);
		}
	}

	protected static double parseDouble(String text) throws IOException {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @return a cubic cell with property "molecule", of edge the molecule's largest extent plus
	 *         MOLECULE_VACUUM, with the molecule (Cartesian atoms) centred in it
	 */
	protected static Cell createMolecule(List<Atom> atoms) throws IOException {
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Atom atom : atoms) {
			double[] pos = atom.getPosition();
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], pos[i]);
				max[i] = Math.max(max[i], pos[i]);
			}
		}

		double edge = MOLECULE_VACUUM;
		// The box edge is the largest extent over x, y and z plus MOLECULE_VACUUM. The empty-list
		// guard keeps the unset min and max out of the result, so no atoms give an edge of exactly
		// MOLECULE_VACUUM.
		for (int i = 0; !atoms.isEmpty() && i < 3; i++) {
			edge = Math.max(edge, max[i] - min[i] + MOLECULE_VACUUM);
		}

		Cell cell = newCell(Matrix3D.unit(edge));
		cell.setProperty(CellProperty.MOLECULE, true);
		for (Atom atom : atoms) {
			double[] pos = atom.getPosition();
			for (int i = 0; i < 3; i++) {
				// Moves the centre of the bounding box to the centre of the box. Example: x
				// running from -1 to 3 as the largest extent gives an edge of 14 and a shift of 7
				// - 1 = 6, which puts the atoms at 5 and 9. The Atom objects passed in are moved
				// and added themselves, not copies.
				pos[i] += 0.5 * edge - 0.5 * (min[i] + max[i]);
			}
			atom.moveTo(pos[0], pos[1], pos[2]);
			cell.addAtom(atom);
		}
		return cell;
	}
}
