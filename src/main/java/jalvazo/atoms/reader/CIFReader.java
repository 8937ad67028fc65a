/*
 * Reads a crystal from the first data block of a CIF file in three stages. readTokens splits the
 * file into words, readData groups them into lists of values per tag, and readCell builds the
 * lattice from the cell lengths and angles and applies every symmetry operation to every atom
 * site. Images are wrapped into [0, 1) and checked with isPlaced, so a site that an operation maps
 * onto itself or onto another image is added only once.
 */
package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

/**
 * CIF, first data block: the cell parameters, the fractional _atom_site positions and the symmetry
 * operations (_symmetry_equiv_pos_as_xyz or _space_group_symop_operation_xyz), which are applied
 * to every site; images closer than MERGE_DIST to an atom already placed are dropped.
 */
class CIFReader extends AtomsReader {

	/**
	 * Distance in Angstrom, measured across periodic boundaries, below which two images count as
	 * the same atom.
	 */
	private static final double MERGE_DIST = 0.01;

	CIFReader(File file) throws IOException {
		super(file);
	}

	/**
	 * @return the words of the file: quoted strings and ;-text fields are single words
	 */
	private List<String> readTokens() throws IOException {
		List<String> tokens = new ArrayList<>();
		StringBuilder text = null;
		String line = null;
		while ((line = this.reader.readLine()) != null) {
			// A line starting with ; opens a text field that takes the rest of that line. The next
			// such line closes it, and the whole field becomes one token.
			if (line.startsWith(";")) {
				if (text == null) {
					text = new StringBuilder(line.substring(1));
				} else {
					tokens.add(text.toString());
					text = null;
				}
				continue;
			}
			if (text != null) {
				text.append('\n').append(line);
				continue;
			}

			int n = line.length();
			int i = 0;
			while (i < n) {
				char c = line.charAt(i);
				// A # starts a comment only at the start of a word; inside an unquoted word it is
				// kept.
				if (c == '#') {
					break;
				}
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				}

				int end = i + 1;
				if (c == '\'' || c == '"') {
					// a quote closes only when followed by a blank or the end of the line
					while (end < n && !(line.charAt(end) == c && (end + 1 == n || Character.isWhitespace(line.charAt(end + 1))))) {
						end++;
					}
					// An unclosed quote runs to the end of the line. Example: 'Fe 1' O gives the
					// tokens Fe 1 and O.
					tokens.add(line.substring(i + 1, Math.min(end, n)));
					end++;
				} else {
					while (end < n && !Character.isWhitespace(line.charAt(end))) {
						end++;
					}
					tokens.add(line.substring(i, end));
				}
				i = end;
			}
		}
		return tokens;
	}

	private static boolean isKeyword(String token) {
		String lower = token.toLowerCase();
		return token.startsWith("_") || lower.equals("loop_") || lower.startsWith("data_");
	}

	/**
	 * @return every tag (lower case) of the first data block with its values (one, or a loop's column)
	 */
	private Map<String, List<String>> readData() throws IOException {
		Map<String, List<String>> data = new HashMap<>();
		List<String> tokens = this.readTokens();

		int nblock = 0;
		int i = 0;
		while (i < tokens.size()) {
			String token = tokens.get(i);
			String lower = token.toLowerCase();
			i++;

			if (lower.startsWith("data_")) {
				nblock++;
				if (nblock > 1) {
					break;
				}

			} else if (lower.equals("loop_")) {
				List<List<String>> columns = new ArrayList<>();
				while (i < tokens.size() && tokens.get(i).startsWith("_")) {
					List<String> column = new ArrayList<>();
					data.put(tokens.get(i).toLowerCase(), column);
					columns.add(column);
					i++;
				}
				// Values fill the header's columns round-robin until the next keyword. Example:
				// two tags followed by A 1 B 2 give the columns [A, B] and [1, 2].
				for (int k = 0; !columns.isEmpty() && i < tokens.size() && !isKeyword(tokens.get(i)); k++, i++) {
					columns.get(k % columns.size()).add(tokens.get(i));
				}

			} else if (token.startsWith("_") && i < tokens.size()) {
				// A plain tag takes the very next token as its value; a later tag of the same name
				// overwrites the earlier one.
				data.put(lower, List.of(tokens.get(i)));
				i++;
			}
		}
		return data;
	}

	/**
	 * @return the number, without its uncertainty "(n)"
	 */
	private static double toNumber(String text) throws IOException {
		int index = text.indexOf('(');
		return parseDouble(index < 0 ? text : text.substring(0, index));
	}

	private static double getNumber(Map<String, List<String>> data, String tag) throws IOException {
		List<String> values = data.get(tag);
		if (values == null || values.isEmpty()) {
			throw new IOException("no " + tag);
		}
		return toNumber(values.get(0));
	}

	/**
	 * @return an operation such as "-x+1/2, y, z" as rows {rx, ry, rz, t}
	 */
	private static double[][] parseOperation(String text) throws IOException {
		String[] terms = text.replaceAll("\\s", "").toLowerCase().split(",");
		if (terms.length != 3) {
			throw new IOException("bad symmetry operation: " + text);
		}

		// Each row gives one output coordinate: the coefficients of x, y and z, then the constant
		// shift.
		double[][] operation = new double[3][4];
		for (int i = 0; i < 3; i++) {
			String term = terms[i];
			int j = 0;
			while (j < term.length()) {
				double sign = 1.0;
				if (term.charAt(j) == '+' || term.charAt(j) == '-') {
					sign = term.charAt(j) == '-' ? -1.0 : 1.0;
					j++;
				}

				int start = j;
				while (j < term.length() && "0123456789./".indexOf(term.charAt(j)) >= 0) {
					j++;
				}
				String number = term.substring(start, j);
				double value = 1.0;
				if (!number.isEmpty()) {
					// Example: -x+1/2 gives the term -x (sign -1, no number, so coefficient 1) and
					// the term +1/2 (0.5 with no axis, so it goes to the shift), which makes the
					// row {-1, 0, 0, 0.5}. The term 2y would give a coefficient of 2.
					String[] parts = number.split("/");
					value = parseDouble(parts[0]) / (parts.length > 1 ? parseDouble(parts[1]) : 1.0);
				}

				int axis = j < term.length() ? "xyz".indexOf(term.charAt(j)) : -1;
				if (axis >= 0) {
					operation[i][axis] += sign * value;
					j++;
				} else if (!number.isEmpty()) {
					operation[i][3] += sign * value;
				} else {
					throw new IOException("bad symmetry operation: " + text);
				}
			}
		}
		return operation;
	}

	@Override
	public Cell readCell() throws IOException {
		Map<String, List<String>> data = this.readData();

		double a = getNumber(data, "_cell_length_a");
		double b = getNumber(data, "_cell_length_b");
		double c = getNumber(data, "_cell_length_c");
		double cosA = Math.cos(Math.toRadians(getNumber(data, "_cell_angle_alpha")));
		double cosB = Math.cos(Math.toRadians(getNumber(data, "_cell_angle_beta")));
		double gamma = Math.toRadians(getNumber(data, "_cell_angle_gamma"));
		// a lies along x, b lies in the xy plane at angle gamma, and c is fixed by beta and alpha.
		// The z part of c comes from its length and is clamped at zero so that rounding cannot
		// take a negative square root. Angles of 90 degrees give a diagonal lattice of a, b and c.
		double cx = c * cosB;
		double cy = c * (cosA - cosB * Math.cos(gamma)) / Math.sin(gamma);
		double[][] lattice = {
				{ a, 0.0, 0.0 },
				{ b * Math.cos(gamma), b * Math.sin(gamma), 0.0 },
				{ cx, cy, Math.sqrt(Math.max(0.0, c * c - cx * cx - cy * cy)) } };
		Cell cell = newCell(lattice);

		List<String> texts = data.get("_symmetry_equiv_pos_as_xyz");
		texts = texts != null ? texts : data.get("_space_group_symop_operation_xyz");
		// Without either symmetry tag only the identity is applied, so the sites are taken as
		// written.
		texts = texts != null ? texts : List.of("x,y,z");
		List<double[][]> operations = new ArrayList<>();
		for (String text : texts) {
			operations.add(parseOperation(text));
		}

		List<String> xs = data.get("_atom_site_fract_x");
		List<String> ys = data.get("_atom_site_fract_y");
		List<String> zs = data.get("_atom_site_fract_z");
		List<String> names = data.get("_atom_site_type_symbol");
		names = names != null ? names : data.get("_atom_site_label");
		// With no positions or no names, the lattice is returned with no atoms. Columns of unequal
		// length are read only as far as the shortest.
		if (xs == null || ys == null || zs == null || names == null) {
			return cell;
		}

		List<double[]> placed = new ArrayList<>();
		for (int i = 0; i < Math.min(names.size(), Math.min(xs.size(), Math.min(ys.size(), zs.size()))); i++) {
			double[] site = { toNumber(xs.get(i)), toNumber(ys.get(i)), toNumber(zs.get(i)) };
			int number = ElementUtil.getAtomicNumber(names.get(i));
			// A label with a positive atomic number from ElementUtil is replaced by
			// ElementUtil.toElementName of that number; other labels are kept as written.
			String name = number > 0 ? ElementUtil.toElementName(number) : names.get(i);

			for (double[][] operation : operations) {
				double[] pos = new double[3];
				for (int k = 0; k < 3; k++) {
					double value = operation[k][3];
					for (int l = 0; l < 3; l++) {
						value += operation[k][l] * site[l];
					}
					// Wrapped into [0, 1): -0.25 becomes 0.75, and 1.25 becomes 0.25.
					pos[k] = value - Math.floor(value);
				}

				if (!isPlaced(pos, placed, lattice)) {
					placed.add(pos);
					cell.addAtom(name, pos[0], pos[1], pos[2]);
				}
			}
		}
		return cell;
	}

	private static boolean isPlaced(double[] pos, List<double[]> placed, double[][] lattice) {
		for (double[] other : placed) {
			double[] delta = new double[3];
			for (int k = 0; k < 3; k++) {
				delta[k] = pos[k] - other[k];
				// Subtracting the nearest integer gives the shortest periodic difference, so
				// 0.999999 and 0.0 differ by -0.000001 and merge.
				delta[k] -= Math.rint(delta[k]);
			}
			double[] vector = Matrix3D.mult(delta, lattice);
			if (Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]) < MERGE_DIST) {
				return true;
			}
		}
		return false;
	}
}
