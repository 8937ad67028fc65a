/*
 * Static helpers for double[3][3] matrices and double[3] vectors: construction, transpose,
 * products, determinant, cofactor inverse, tolerance comparison and a Jacobi eigensolver for
 * symmetric matrices. Most methods return new arrays and give null or zero for a null input; only
 * diagonalize writes into its arguments. Most methods read the first three rows and columns
 * without checking sizes, so shorter arrays throw ArrayIndexOutOfBoundsException. diagonalize
 * checks sizes first through isAvailable.
 */
package jalvazo.com.math;

/**
 * Small helpers for 3x3 matrices and 3-vectors, stored as double[3][3] (row-major) and double[3].
 */
public final class Matrix3D {

	/**
	 * An absolute tolerance per component that does not scale with size, so 1e12 and 1e12+1 count
	 * as different.
	 */
	private static final double EQUAL_THR = 1.0e-10;

	/**
	 * Caps the Jacobi sweeps; when the cap is reached, the results hold whatever was reached by
	 * then.
	 */
	private static final int MAX_SWEEPS = 100;

	private Matrix3D() {
	}

	public static double[] zero1() {
		return new double[3];
	}

	public static double[][] zero() {
		return new double[3][3];
	}

	public static double[][] unit() {
		return unit(1.0);
	}

	/**
	 * @return value times the unit matrix, e.g. unit(10.0) is a cubic lattice of edge 10
	 */
	public static double[][] unit(double value) {
		double[][] matrix = zero();
		for (int i = 0; i < 3; i++) {
			matrix[i][i] = value;
		}
		return matrix;
	}

	public static int[][] iunit() {
		int[][] matrix = new int[3][3];
		for (int i = 0; i < 3; i++) {
			matrix[i][i] = 1;
		}
		return matrix;
	}

	public static double[][] copy(double[][] matrix) {
		if (matrix == null) {
			return null;
		}

		// Copies as many rows as given, of any length, and keeps null rows as null.
		double[][] result = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			result[i] = matrix[i] == null ? null : matrix[i].clone();
		}
		return result;
	}

	public static double[][] transpose(double[][] matrix) {
		if (matrix == null) {
			return null;
		}

		double[][] result = zero();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				result[i][j] = matrix[j][i];
			}
		}
		return result;
	}

	/**
	 * @return the product m1 * m2
	 */
	public static double[][] mult(double[][] m1, double[][] m2) {
		if (m1 == null || m2 == null) {
			return null;
		}

		double[][] result = zero();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					result[i][j] += m1[i][k] * m2[k][j];
				}
			}
		}
		return result;
	}

	/**
	 * @return the row vector times the matrix, v * m (e.g. fractional coordinates times the lattice
	 *         rows give Cartesian coordinates)
	 */
	public static double[] mult(double[] vector, double[][] matrix) {
		if (vector == null || matrix == null) {
			return null;
		}

		double[] result = zero1();
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				// Sums down column j: result[j] = v0*m[0][j] + v1*m[1][j] + v2*m[2][j]. For
				// example, (0.5, 0, 0) times unit(10.0) gives (5, 0, 0).
				result[j] += vector[i] * matrix[i][j];
			}
		}
		return result;
	}

	public static double determinant(double[][] matrix) {
		if (matrix == null) {
			return 0.0;
		}

		double[][] m = matrix;
		// Cofactor expansion along the first row; for example, unit(10.0) gives 1000.
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}

	/**
	 * @return the inverse, or null when the matrix is singular
	 */
	public static double[][] invert(double[][] matrix) {
		double det = determinant(matrix);
		// Only an exact zero counts as singular, so a nearly singular matrix returns very large
		// entries instead of null. A NaN or infinite determinant also gives null.
		if (det == 0.0 || !Double.isFinite(det)) {
			return null;
		}

		double[][] m = matrix;
		double[][] result = zero();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// cofactor of m[j][i] (transposed), by cyclic indices
				int j1 = (j + 1) % 3;
				int j2 = (j + 2) % 3;
				int i1 = (i + 1) % 3;
				int i2 = (i + 2) % 3;
				// The cyclic indices give each 2x2 minor its sign without (-1)^(i+j). For example,
				// result[0][1] = (m[2][1]*m[0][2] - m[2][2]*m[0][1]) / det.
				result[i][j] = (m[j1][i1] * m[j2][i2] - m[j1][i2] * m[j2][i1]) / det;
			}
		}
		return result;
	}

	public static boolean equals(double[] v1, double[] v2) {
		if (v1 == null || v2 == null) {
			// Two nulls are equal; a null and a non-null are not.
			return v1 == v2;
		}
		if (v1.length != v2.length) {
			return false;
		}

		for (int i = 0; i < v1.length; i++) {
			if (Math.abs(v1[i] - v2[i]) > EQUAL_THR) {
				return false;
			}
		}
		return true;
	}

	public static boolean equals(double[][] m1, double[][] m2) {
		if (m1 == null || m2 == null) {
			return m1 == m2;
		}
		if (m1.length != m2.length) {
			return false;
		}

		for (int i = 0; i < m1.length; i++) {
			if (!equals(m1[i], m2[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean equals(int[][] m1, int[][] m2) {
		// Exact comparison with no tolerance, since the entries are ints.
		return java.util.Arrays.deepEquals(m1, m2);
	}

	/**
	 * @return true when the matrix is 3x3 (at least) with finite entries
	 */
	public static boolean isAvailable(double[][] matrix) {
		// Extra rows or columns are allowed and ignored.
		if (matrix == null || matrix.length < 3) {
			return false;
		}

		for (int i = 0; i < 3; i++) {
			if (matrix[i] == null || matrix[i].length < 3) {
				return false;
			}
			for (int j = 0; j < 3; j++) {
				if (!Double.isFinite(matrix[i][j])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return true when the matrix is 3x3 (at least)
	 */
	public static boolean isAvailable(int[][] matrix) {
		if (matrix == null || matrix.length < 3) {
			return false;
		}

		for (int i = 0; i < 3; i++) {
			if (matrix[i] == null || matrix[i].length < 3) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Diagonalizes a symmetric 3x3 matrix by Jacobi rotations.
	 * On return, matrix holds the eigenvalues on its diagonal (zeros elsewhere), in ascending order,
	 * and vectors (overwritten) holds the eigenvectors as COLUMNS: vectors[i][k] is the i-th
	 * component of the k-th eigenvector, so a position r projects onto axis k as
	 * sum_i r[i] * vectors[i][k]. The columns are orthonormal.
	 */
	public static void diagonalize(double[][] matrix, double[][] vectors) {
		if (!isAvailable(matrix) || !isAvailable(vectors)) {
			return;
		}

		// Works on a copy and a fresh unit matrix; matrix and vectors are written only at the end,
		// after the sort.
		double[][] a = copy(matrix);
		double[][] v = unit();

		for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
			// Only the upper off-diagonal entries are measured, so the input is taken as symmetric
			// without a check.
			double off = Math.abs(a[0][1]) + Math.abs(a[0][2]) + Math.abs(a[1][2]);
			double diag = Math.abs(a[0][0]) + Math.abs(a[1][1]) + Math.abs(a[2][2]);
			// For example, with a diagonal sum of 6, the loop stops once the off-diagonal sum is
			// at most 6e-15.
			if (off <= 1.0e-15 * diag || off == 0.0) {
				break;
			}

			for (int p = 0; p < 2; p++) {
				for (int q = p + 1; q < 3; q++) {
					if (a[p][q] == 0.0) {
						continue;
					}

					// theta is cot(2φ) for the rotation that zeroes a[p][q]. t is the smaller root
					// of t² + 2θt − 1 = 0, which is tan φ, keeping the angle within 45 degrees.
					// For the block [[2,1],[1,2]], θ = 0, t = 1 and c = s = 1/√2, and the diagonal
					// becomes (1, 3).
					double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
					double t = (theta >= 0.0 ? 1.0 : -1.0) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
					double c = 1.0 / Math.sqrt(t * t + 1.0);
					double s = t * c;

					// Applies AJ over columns p and q, then Jᵀ(AJ) over rows p and q; both passes
					// are needed so that a stays symmetric.
					for (int k = 0; k < 3; k++) {
						double akp = a[k][p];
						double akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < 3; k++) {
						double apk = a[p][k];
						double aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					// Builds V = VJ, so column k of v stays paired with the diagonal entry
					// a[k][k].
					for (int k = 0; k < 3; k++) {
						double vkp = v[k][p];
						double vkq = v[k][q];
						v[k][p] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
			}
		}

		// ascending eigenvalues, columns of v following them
		int[] order = { 0, 1, 2 };
		// Swaps indices only; a itself is not reordered.
		for (int i = 0; i < 3; i++) {
			for (int j = i + 1; j < 3; j++) {
				if (a[order[j]][order[j]] < a[order[i]][order[i]]) {
					int k = order[i];
					order[i] = order[j];
					order[j] = k;
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Leftover off-diagonal values are written as exact zeros. For example, a diagonal
				// ending as (3, 1, 2) gives order {1, 2, 0}, so column 0 of vectors is column 1 of
				// v.
				matrix[i][j] = i == j ? a[order[i]][order[i]] : 0.0;
				vectors[i][j] = v[i][order[j]];
			}
		}
	}
}
