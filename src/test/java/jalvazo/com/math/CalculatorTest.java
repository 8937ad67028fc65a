/*
 * Checks that Calculator.expr evaluates arithmetic strings, including constants, functions, powers
 * and exponent notation. Every malformed or undefined input must be reported as
 * NumberFormatException.
 */
package jalvazo.com.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CalculatorTest {

	@Test
	void exprEvaluatesArithmetic() {
		assertEquals(0.5, Calculator.expr(" 1/2 "), 1e-12);
		assertEquals(2.0 * Math.PI, Calculator.expr("2*pi"), 1e-12);
		// -3 + 2^2 = -3 + 4 = 1.
		assertEquals(1.0, Calculator.expr("-3 + 2^2"), 1e-12);
		assertEquals(Math.sqrt(3.0) / 2.0, Calculator.expr("sqrt(3)/2"), 1e-12);
		assertEquals(0.001, Calculator.expr("1e-3"), 1e-15);
	}

	@Test
	void badExpressionThrowsNumberFormatException() {
		// Null, blank, an unknown word, a trailing operator, division by zero, a tuple and a
		// quoted literal all throw NumberFormatException.
		for (String str : new String[] { null, " ", "abc", "1+", "1/0", "(1, 2)", "'1'" }) {
			assertThrows(NumberFormatException.class, () -> Calculator.expr(str), String.valueOf(str));
		}
	}
}
