package jalvazo.com.str;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Short human forms of numbers.
 */
public final class SmartFromatter {

	private static final MathContext DIGITS = new MathContext(10);

	private SmartFromatter() {
	}

	/**
	 * The value rounded to 10 significant digits, in plain notation without trailing zeros, and
	 * with ".0" on whole numbers so a real number still reads as one: 0.1 -> "0.1",
	 * 0.1 + 0.2 -> "0.3", 2.0 -> "2.0", 1.5e-5 -> "0.000015". NaN and infinities as Double.toString.
	 */
	public static String formatDouble(double x) {
		if (Double.isNaN(x) || Double.isInfinite(x)) {
			return Double.toString(x);
		}

		String str = new BigDecimal(x).round(DIGITS).stripTrailingZeros().toPlainString();
		return str.contains(".") ? str : str + ".0";
	}
}
