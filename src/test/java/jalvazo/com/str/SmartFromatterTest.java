package jalvazo.com.str;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SmartFromatterTest {

	@Test
	void formatDoubleIsShortWithoutNoise() {
		assertEquals("0.3", SmartFromatter.formatDouble(0.1 + 0.2));
		assertEquals("2.0", SmartFromatter.formatDouble(2.0));
		assertEquals("-0.000015", SmartFromatter.formatDouble(-1.5e-5));
		assertEquals("0.3333333333", SmartFromatter.formatDouble(1.0 / 3.0));
		assertEquals("NaN", SmartFromatter.formatDouble(Double.NaN));
	}
}
