/*
 * Trims the text, builds an exp4j expression with no variables and evaluates it, turning every
 * runtime failure into NumberFormatException.
 */
package jalvazo.com.math;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Evaluates arithmetic expressions, such as "1/2", "2*pi" or "sqrt(3)/2", with exp4j.
 */
public final class Calculator {

	private Calculator() {
	}

	/**
	 * The value of the expression; NumberFormatException when it is null, empty or cannot be
	 * evaluated (a syntax error, an unknown name, a division by zero).
	 */
	public static double expr(String str) {
		str = str == null ? null : str.trim();
		if (str == null || str.isEmpty()) {
			throw new NumberFormatException("expression is empty.");
		}

		try {
			return new ExpressionBuilder(str).build().evaluate();
		} catch (RuntimeException e) {
			NumberFormatException e2 = new NumberFormatException("cannot evaluate: " + str);
			// The exp4j exception is kept as the cause, so its message about what failed is still
			// available.
			e2.initCause(e);
			throw e2;
		}
	}
}
