package jalvazo.com.str;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SmartSplitterTest {

	@Test
	void splitKeepsBracketsAndQuotesTogether() {
		assertArrayEquals(new String[] { "[0.5, 1]", " (1, 1, -2, 0)", " {a, [b, c]}", " 'x, y'", " \"(,\"", "" },
				SmartSplitter.split("[0.5, 1], (1, 1, -2, 0), {a, [b, c]}, 'x, y', \"(,\",", false, ','));

		assertArrayEquals(new String[] { "1", "", "f(2; 3)" }, SmartSplitter.split(" 1 ;; f(2; 3) ", true, ';'));
	}
}
