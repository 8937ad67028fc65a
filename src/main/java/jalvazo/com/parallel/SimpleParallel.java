package jalvazo.com.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Parallel over the elements of an array, on a fixed pool of threads.
 */
public class SimpleParallel<P, R> extends Parallel<P, R> {

	private P[] elements;

	public SimpleParallel(P[] elements) {
		super();
		this.elements = elements;
	}

	@Override
	public R forEach(Task<P, R> task) {
		if (task == null || this.elements == null || this.elements.length < 1) {
			return null;
		}

		int nThreads = Math.max(1, Math.min(this.numThreads, this.elements.length));
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);

		List<Future<R>> futures = new ArrayList<>();
		for (P element : this.elements) {
			futures.add(executor.submit(() -> task.perform(element)));
		}

		R total = null;
		try {
			for (int i = 0; i < futures.size(); i++) {
				R result = null;
				try {
					result = futures.get(i).get();
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}

				if (this.sumRule == null) {
					continue;
				}

				total = i == 0 ? result : this.sumRule.sum(total, result);
			}
		} finally {
			executor.shutdown();
		}

		return total;
	}
}
