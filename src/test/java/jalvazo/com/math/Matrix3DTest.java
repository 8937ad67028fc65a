/*
 * Checks that Matrix3D.diagonalize reduces a symmetric matrix in place and fills the given matrix
 * with eigenvectors as columns. The test checks the diagonal, the eigen relation for every column,
 * and that the vectors form an orthonormal set.
 */
package jalvazo.com.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Matrix3DTest {

	@Test
	void testDiagonalizeGivesEigenvectorColumns() {
		// The upper 2×2 block has eigenvalues 1 and 3 and the lone entry gives 5.
		double[][] a = { { 2.0, 1.0, 0.0 }, { 1.0, 2.0, 0.0 }, { 0.0, 0.0, 5.0 } };
		double[][] original = Matrix3D.copy(a);
		double[][] v = Matrix3D.unit();
		Matrix3D.diagonalize(a, v);

		// The eigenvalues are asserted in ascending order on the diagonal, and the off-diagonal
		// entry becomes exactly zero.
		assertArrayEquals(new double[] { 1.0, 3.0, 5.0 }, new double[] { a[0][0], a[1][1], a[2][2] }, 1.0e-12);
		assertEquals(0.0, a[0][1], 0.0);
		double[][] av = Matrix3D.mult(original, v);
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < 3; i++) {
				// Column k of original × v equals eigenvalue k times column k of v.
				assertEquals(a[k][k] * v[i][k], av[i][k], 1.0e-12);
			}
		}
		// vᵀ v is the unit matrix, so the eigenvector columns are orthonormal.
		assertTrue(Matrix3D.equals(Matrix3D.unit(), Matrix3D.mult(Matrix3D.transpose(v), v)));
	}
}
