/*
 * An abstract base for running a task on every element in parallel: subclasses implement forEach
 * and read numThreads and sumRule. The thread count starts at Environments.getMaxCPUs, so the
 * max_cpus setting applies unless setNumThreads replaces it. No value is checked here, so a zero
 * or negative count reaches the subclass as given.
 */
package jalvazo.com.parallel;

import jalvazo.com.env.Environments;

/**
 * Applies a task to every element on several threads, and sums up the results with a rule.
 */
public abstract class Parallel<P, R> {

	/**
	 * The work done on one element.
	 */
	@FunctionalInterface
	public static interface Task<P, R> {
		public R perform(P element);
	}

	/**
	 * Combines two results into one.
	 */
	@FunctionalInterface
	public static interface SumRule<R> {
		public R sum(R result1, R result2);
	}

	/**
	 * True only when both results are true; a null result counts as false.
	 */
	public static SumRule<Boolean> booleanAndRule() {
		// The null checks come before unboxing, so a null never throws; for example, true and null
		// give false.
		return (result1, result2) -> result1 != null && result1.booleanValue() && result2 != null && result2.booleanValue();
	}

	protected int numThreads;

	protected SumRule<R> sumRule;

	protected Parallel() {
		this.numThreads = Environments.getMaxCPUs();
		// With no rule set, forEach has no way to combine the results until setSumRule is called.
		this.sumRule = null;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}

	public void setSumRule(SumRule<R> sumRule) {
		this.sumRule = sumRule;
	}

	/**
	 * Performs the task on every element and returns the results summed in the elements' order;
	 * null when there is no element or no sum rule. A task that throws gives a null result.
	 */
	public abstract R forEach(Task<P, R> task);
}
