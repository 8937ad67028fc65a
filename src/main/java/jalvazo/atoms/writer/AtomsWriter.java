/*
 * Turns a Cell into CIF, XYZ or POSCAR text and writes it as UTF-8. The instance writeCell finds
 * the file and format from a chooser or from the set directory and name, then passes them to
 * write, which picks toCIF, toXYZ or toPOSCAR. The static writeCell skips the choosing and takes
 * the format from the name alone. The using flags limit which formats the chooser offers and
 * decide which comes first as the default.
 */
package jalvazo.atoms.writer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Writes the cell of an atoms viewer to a model file (CIF, XYZ or POSCAR), either to the file the
 * user chooses or to the directory and name set.
 */
public class AtomsWriter {

	private static final String DEFAULT_NAME = "model";

	/**
	 * Atom boolean properties read per axis; indices 0, 1 and 2 match the x, y and z flags in
	 * toPOSCAR.
	 */
	private static final String[] FIXED_KEYS = { "fixedX", "fixedY", "fixedZ" };

	private static enum Format {
		/**
		 * The extension is appended to a name that formatOf doesn't recognise.
		 */
		CIF(".cif"), XYZ(".xyz"), POSCAR(".vasp");

		private final String extension;

		private Format(String extension) {
			this.extension = extension;
		}
	}

	private AtomsViewer atomsViewer;

	/**
	 * True asks for a file with a save dialog; false writes to directory and name without asking.
	 */
	private boolean fileChoosable;

	private File directory;

	private String name;

	private boolean usingCIF;

	private boolean usingXYZ;

	private boolean usingPOSCAR;

	public AtomsWriter(AtomsViewer atomsViewer) {
		if (atomsViewer == null) {
			throw new IllegalArgumentException("atomsViewer is null.");
		}

		this.atomsViewer = atomsViewer;
		this.fileChoosable = true;
		this.directory = null;
		this.name = null;
		this.usingCIF = true;
		this.usingXYZ = true;
		this.usingPOSCAR = true;
	}

	public void setFileChoosable(boolean fileChoosable) {
		this.fileChoosable = fileChoosable;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void setName(String name) {
		this.name = name == null ? null : name.trim();
	}

	public void setUsingCIF(boolean usingCIF) {
		this.usingCIF = usingCIF;
	}

	public void setUsingXYZ(boolean usingXYZ) {
		this.usingXYZ = usingXYZ;
	}

	public void setUsingPOSCAR(boolean usingPOSCAR) {
		this.usingPOSCAR = usingPOSCAR;
	}

	/**
	 * Writes the viewer's cell. The format follows the file's name; a name of no known format gets
	 * the chosen filter's format, else the first format in use, and its extension.
	 * @param alerting true: a failure is also shown in an error dialog
	 * @return the file written; null when nothing was chosen or writing failed
	 */
	public File writeCell(boolean alerting) {
		// A LinkedHashMap keeps the order CIF, XYZ, POSCAR, which sets both the order of the
		// chooser's filters and the default format.
		Map<ExtensionFilter, Format> filters = new LinkedHashMap<ExtensionFilter, Format>();
		if (this.usingCIF) {
			filters.put(new ExtensionFilter("CIF", "*.cif"), Format.CIF);
		}
		if (this.usingXYZ) {
			filters.put(new ExtensionFilter("XYZ", "*.xyz"), Format.XYZ);
		}
		if (this.usingPOSCAR) {
			filters.put(new ExtensionFilter("POSCAR", "*POSCAR*", "*.vasp"), Format.POSCAR);
		}

		// With every format switched off there is no filter, and CIF is still the fallback.
		Format fileFormat = filters.isEmpty() ? Format.CIF : filters.values().iterator().next();
		File file = null;

		if (this.fileChoosable) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Export the atomic configuration");
			if (this.directory != null && this.directory.isDirectory()) {
				fileChooser.setInitialDirectory(this.directory);
			}
			fileChooser.setInitialFileName(this.name == null || this.name.isEmpty() ? DEFAULT_NAME : this.name);
			fileChooser.getExtensionFilters().addAll(filters.keySet());

			Scene scene = this.atomsViewer.getScene();
			// Without a scene the dialog has no owner window.
			file = fileChooser.showSaveDialog(scene == null ? null : scene.getWindow());
			if (file == null) {
				return null;
			}

			// The selected filter maps back to its format; a filter outside the map leaves the
			// default in place.
			Format chosenFormat = filters.get(fileChooser.getSelectedExtensionFilter());
			fileFormat = chosenFormat == null ? fileFormat : chosenFormat;

		} else {
			// Without asking, a missing directory or a blank name writes nothing and returns null.
			if (this.directory == null || this.name == null || this.name.isEmpty()) {
				return null;
			}

			file = new File(this.directory, this.name);
		}

		// A format from the name wins over the filter: out.xyz chosen under the CIF filter is
		// written as XYZ, while out under the POSCAR filter becomes out.vasp in POSCAR.
		Format nameFormat = formatOf(file.getName());
		if (nameFormat == null) {
			// For a bare name the parent is null, and File then treats the new name as having no
			// parent.
			file = new File(file.getParentFile(), file.getName() + fileFormat.extension);
		}

		try {
			write(this.atomsViewer.getCell(), file, nameFormat == null ? fileFormat : nameFormat);
			System.out.println("[AtomsWriter] wrote " + file.getPath());
			return file;

		} catch (IOException e) {
			e.printStackTrace();
			// The stack trace is printed either way; the alert appears only when alerting is true,
			// and it goes through the dialog hook first.
			if (alerting) {
				Alert alert = new Alert(AlertType.ERROR);
				AtomsDialogInitializer.getInstance().initializeDialog(alert);
				alert.setHeaderText("Cannot write " + file.getName());
				alert.setContentText(e.getMessage());
				alert.show();
			}
			return null;
		}
	}

	/**
	 * Writes the cell in the format of the file's name: *.cif, *.xyz, POSCAR* / CONTCAR* / *.vasp;
	 * any other name gets CIF.
	 */
	public static void writeCell(Cell cell, File file) throws IOException {
		// A null file reaches write, which throws an IOException.
		Format format = file == null ? null : formatOf(file.getName());
		write(cell, file, format == null ? Format.CIF : format);
	}

	private static Format formatOf(String name) {
		// Case and outer spaces are ignored, so " Model.CIF " counts as CIF. The .cif and .xyz
		// tests come first, so poscar.cif is CIF.
		name = name == null ? null : name.trim().toLowerCase();
		if (name == null) {
			return null;
		}

		if (name.endsWith(".cif")) {
			return Format.CIF;
		} else if (name.endsWith(".xyz")) {
			return Format.XYZ;
		} else if (name.startsWith("poscar") || name.startsWith("contcar") || name.endsWith(".poscar")
				|| name.endsWith(".vasp")) {
			return Format.POSCAR;
		}

		return null;
	}

	private static void write(Cell cell, File file, Format format) throws IOException {
		if (cell == null || file == null) {
			throw new IOException("no cell or no file");
		}

		String text = null;
		if (format == Format.XYZ) {
			text = toXYZ(cell);
		} else if (format == Format.POSCAR) {
			text = toPOSCAR(cell);
		} else {
			text = toCIF(cell);
		}

		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String format(double value) {
		// Locale.ROOT keeps a dot as the decimal mark whatever the default locale is. Width 14
		// with 8 decimals turns 1.5 into four spaces followed by 1.50000000, and that padding also
		// separates the columns.
		return String.format(Locale.ROOT, "%14.8f", value);
	}

	private static String toElement(String name) {
		// A name with a positive atomic number is replaced by its element name; otherwise the name
		// itself is used.
		int number = ElementUtil.getAtomicNumber(name);
		return number > 0 ? ElementUtil.toElementName(number) : name;
	}

	/**
	 * @return the cell as CIF text (space group P 1, fractional coordinates)
	 */
	public static String toCIF(Cell cell) {
		// Null gives null, unlike the private writers, which expect a cell.
		if (cell == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("data_model").append(System.lineSeparator());
		builder.append("_cell_length_a    ").append(format(cell.getA())).append(System.lineSeparator());
		builder.append("_cell_length_b    ").append(format(cell.getB())).append(System.lineSeparator());
		builder.append("_cell_length_c    ").append(format(cell.getC())).append(System.lineSeparator());
		builder.append("_cell_angle_alpha ").append(format(cell.getAlpha())).append(System.lineSeparator());
		builder.append("_cell_angle_beta  ").append(format(cell.getBeta())).append(System.lineSeparator());
		builder.append("_cell_angle_gamma ").append(format(cell.getGamma())).append(System.lineSeparator());
		// Only the identity operation is listed, so every atom is written out and none is
		// generated by symmetry.
		builder.append("_symmetry_space_group_name_H-M 'P 1'").append(System.lineSeparator());
		builder.append("_symmetry_Int_Tables_number 1").append(System.lineSeparator());
		builder.append("loop_").append(System.lineSeparator());
		builder.append("_symmetry_equiv_pos_as_xyz").append(System.lineSeparator());
		builder.append("  'x, y, z'").append(System.lineSeparator());
		builder.append("loop_").append(System.lineSeparator());
		builder.append("_atom_site_label").append(System.lineSeparator());
		builder.append("_atom_site_type_symbol").append(System.lineSeparator());
		builder.append("_atom_site_fract_x").append(System.lineSeparator());
		builder.append("_atom_site_fract_y").append(System.lineSeparator());
		builder.append("_atom_site_fract_z").append(System.lineSeparator());

		for (Atom atom : cell.listAtoms()) {
			// Positions are held in Cartesian form; the CIF loop needs them as fractions of the
			// lattice vectors.
			double[] frac = cell.convertToLatticePosition(atom.getX(), atom.getY(), atom.getZ());
			// The name serves as the label and its element form as the type symbol; the padded
			// numbers that follow need no separator.
			builder.append("  ").append(atom.getName()).append(" ").append(toElement(atom.getName()));
			builder.append(format(frac[0])).append(format(frac[1])).append(format(frac[2]));
			builder.append(System.lineSeparator());
		}

		return builder.toString();
	}

	/**
	 * @return the cell as XYZ text; extended XYZ (the lattice in the comment line) unless a molecule
	 */
	private static String toXYZ(Cell cell) {
		double[][] lattice = cell.copyLattice();
		Atom[] atoms = cell.listAtoms();

		StringBuilder builder = new StringBuilder();
		builder.append(atoms.length).append(System.lineSeparator());
		// A molecule gets an empty comment line, that is, plain XYZ without a lattice.
		if (!cell.booleanProperty(CellProperty.MOLECULE)) {
			builder.append("Lattice=\"");
			for (int i = 0; i < 9; i++) {
				// i / 3 picks the vector and i % 3 its component, so the nine values run through
				// the first vector, then the second, then the third; i = 4 is the y part of the
				// second. Trimming drops the padding inside the quotes.
				builder.append(i > 0 ? " " : "").append(format(lattice[i / 3][i % 3]).trim());
			}
			builder.append("\" Properties=species:S:1:pos:R:3");
		}
		builder.append(System.lineSeparator());

		for (Atom atom : atoms) {
			// Positions stay Cartesian here, unlike in CIF and POSCAR.
			builder.append(atom.getName()).append(format(atom.getX())).append(format(atom.getY()))
					.append(format(atom.getZ())).append(System.lineSeparator());
		}

		return builder.toString();
	}

	/**
	 * @return the cell as VASP 5 POSCAR text (species in order of first appearance, fractional);
	 *         when an atom is fixed, with "Selective dynamics" and flags (T free, F fixed) per atom
	 */
	private static String toPOSCAR(Cell cell) {
		// One fixed flag on any axis of any atom turns on selective dynamics for the whole file,
		// and then every atom gets three flags.
		boolean selective = false;
		for (Atom atom : cell.listAtoms()) {
			for (String key : FIXED_KEYS) {
				selective = selective || atom.booleanProperty(key);
			}
		}

		// Positions are grouped per species because POSCAR lists all atoms of one species
		// together: atoms O, H, H, O are written as O, O, H, H with names O H and counts 2 2.
		Map<String, StringBuilder> positions = new LinkedHashMap<String, StringBuilder>();
		// Both maps receive the same keys in the same order, so the names line and the counts line
		// stay aligned with the position blocks.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Atom atom : cell.listAtoms()) {
			String name = toElement(atom.getName());
			double[] frac = cell.convertToLatticePosition(atom.getX(), atom.getY(), atom.getZ());
			StringBuilder position = positions.computeIfAbsent(name, key -> new StringBuilder());
			position.append(format(frac[0])).append(format(frac[1])).append(format(frac[2]));
			for (int i = 0; selective && i < 3; i++) {
				position.append(atom.booleanProperty(FIXED_KEYS[i]) ? " F" : " T");
			}
			position.append(System.lineSeparator());
			counts.merge(name, 1, Integer::sum);
		}

		StringBuilder builder = new StringBuilder();
		builder.append("model").append(System.lineSeparator());
		// A scale factor of 1.0 means the vectors below are used as given.
		builder.append("1.0").append(System.lineSeparator());
		for (double[] vector : cell.copyLattice()) {
			builder.append(format(vector[0])).append(format(vector[1])).append(format(vector[2]))
					.append(System.lineSeparator());
		}
		builder.append(String.join(" ", counts.keySet())).append(System.lineSeparator());
		for (Integer count : counts.values()) {
			builder.append(count).append(" ");
		}
		builder.append(System.lineSeparator());
		if (selective) {
			builder.append("Selective dynamics").append(System.lineSeparator());
		}
		// Direct marks the position blocks as fractional coordinates.
		builder.append("Direct").append(System.lineSeparator());
		for (StringBuilder position : positions.values()) {
			builder.append(position);
		}

		return builder.toString();
	}
}
