package jalvazo.com.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SimpleParallelTest {

	private static Boolean andOf(Integer[] elements) {
		Parallel<Integer, Boolean> parallel = new SimpleParallel<Integer, Boolean>(elements);
		parallel.setNumThreads(2);
		parallel.setSumRule(Parallel.booleanAndRule());
		return parallel.forEach(i -> {
			if (i < 0) {
				throw new IllegalStateException("negative");
			}
			return i > 0;
		});
	}

	@Test
	void andRuleIsFalseWhenAnyTaskFailsOrThrows() {
		assertEquals(Boolean.TRUE, andOf(new Integer[] { 1, 2, 3, 4, 5 }));
		assertEquals(Boolean.FALSE, andOf(new Integer[] { 1, 2, 0, 4, 5 }));
		assertEquals(Boolean.FALSE, andOf(new Integer[] { 1, 2, 3, 4, -1 }));
	}
}
