/*
 * Looks elements up by position. indexOf turns a symbol into its atomic number by a linear search
 * of SYMBOLS, and the mass and radius arrays are read at that number minus one. getAtomicNumber
 * reads the element from the first one or two letters of a label, so names carrying digits,
 * charges or odd case still resolve.
 */
package jalvazo.atoms.element;

/**
 * The element table, H (1) to Lr (103): symbols, standard atomic masses and covalent radii
 * (Angstrom; from Cm on, Cm's value).
 */
public final class ElementUtil {

	private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca "
			+ "Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn "
			+ "Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg "
			+ "Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr").split(" ");

	/**
	 * Same order as SYMBOLS: entry i belongs to atomic number i + 1.
	 */
	private static final double[] MASSES = {
			1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
			22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078,
			44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38,
			69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
			92.906, 95.95, 98.0, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71,
			121.76, 127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24,
			145.0, 150.36, 151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05,
			174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
			204.38, 207.2, 208.98, 209.0, 210.0, 222.0, 223.0, 226.0, 227.0, 232.04,
			231.04, 238.03, 237.0, 244.0, 243.0, 247.0, 247.0, 251.0, 252.0, 257.0,
			258.0, 259.0, 262.0 };

	/**
	 * Indexed the same way as MASSES.
	 */
	private static final double[] RADII = {
			0.31, 0.28, 1.28, 0.96, 0.84, 0.76, 0.71, 0.66, 0.57, 0.58,
			1.66, 1.41, 1.21, 1.11, 1.07, 1.05, 1.02, 1.06, 2.03, 1.76,
			1.70, 1.60, 1.53, 1.39, 1.39, 1.32, 1.26, 1.24, 1.32, 1.22,
			1.22, 1.20, 1.19, 1.20, 1.20, 1.16, 2.20, 1.95, 1.90, 1.75,
			1.64, 1.54, 1.47, 1.46, 1.42, 1.39, 1.45, 1.44, 1.42, 1.39,
			1.39, 1.38, 1.39, 1.40, 2.44, 2.15, 2.07, 2.04, 2.03, 2.01,
			1.99, 1.98, 1.98, 1.96, 1.94, 1.92, 1.92, 1.89, 1.90, 1.87,
			1.87, 1.75, 1.70, 1.62, 1.51, 1.44, 1.41, 1.36, 1.36, 1.32,
			1.45, 1.46, 1.48, 1.40, 1.50, 1.50, 2.60, 2.21, 2.15, 2.06,
			2.00, 1.96, 1.90, 1.87, 1.80, 1.69, 1.69, 1.69, 1.69, 1.69,
			1.69, 1.69, 1.69 };

	private ElementUtil() {
	}

	private static int indexOf(String symbol) {
		for (int i = 0; i < SYMBOLS.length; i++) {
			if (SYMBOLS[i].equals(symbol)) {
				// One-based, so that 0 can mean "not found".
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * The element of a name or label, read from its leading letters: "Na", "na1", "Na2+", "NA" give 11;
	 * "OW" (second letter upper-case, no such two-letter element) gives 8.
	 * @return the atomic number, 0 when unknown
	 */
	public static int getAtomicNumber(String name) {
		name = name == null ? null : name.trim();
		// A name starting with a digit or other non-letter gives 0.
		if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
			return 0;
		}

		String first = name.substring(0, 1).toUpperCase();
		// A second character that is not a letter, as in "C1" or "N+", leaves only the first
		// letter, giving 6 and 7.
		if (name.length() > 1 && Character.isLetter(name.charAt(1))) {
			// Two letters are tried first, with the first upper-cased and the second lower-cased,
			// so "CL" and "cl" both give 17.
			int number = indexOf(first + name.substring(1, 2).toLowerCase());
			// A two-letter miss falls back to one letter only when the second letter is upper
			// case. "OW" gives 8, but "Ox" gives 0 rather than 8.
			if (number > 0 || !Character.isUpperCase(name.charAt(1))) {
				return number;
			}
		}

		return indexOf(first);
	}

	/**
	 * @return the symbol, null when out of the table
	 */
	public static String toElementName(int atomicNumber) {
		// Valid numbers run from 1 to the table length, 103.
		if (atomicNumber < 1 || atomicNumber > SYMBOLS.length) {
			return null;
		}
		return SYMBOLS[atomicNumber - 1];
	}

	/**
	 * @return the standard atomic mass, 0 when unknown
	 */
	public static double getAtomicMass(String name) {
		int number = getAtomicNumber(name);
		return number > 0 ? MASSES[number - 1] : 0.0;
	}

	/**
	 * @return the covalent radius in Angstrom, 0 when unknown
	 */
	public static double getCovalentRadius(String name) {
		int number = getAtomicNumber(name);
		return number > 0 ? RADII[number - 1] : 0.0;
	}
}
