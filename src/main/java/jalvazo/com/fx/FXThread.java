/*
 * All the work happens inside the constructor; afterwards the object only carries the two fields.
 */
package jalvazo.com.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/**
 * Runs a task on the JavaFX thread and waits for it: at once when already on that thread, else
 * through Platform.runLater while the calling thread waits. When the constructor returns,
 * getResult holds the task's value and getThrown what it threw (or null).
 */
public class FXThread<T> {

	private T result;

	private Throwable thrown;

	public FXThread(Callable<T> task) {
		this.result = null;
		this.thrown = null;

		if (task == null) {
			// A null task leaves both fields null, just as a task that returns null would.
			return;
		}

		// Runs inline on the FX thread, since waiting on the latch there would block the only
		// thread that can count it down.
		if (Platform.isFxApplicationThread()) {
			this.perform(task);
			return;
		}

		CountDownLatch latch = new CountDownLatch(1);
		try {
			Platform.runLater(() -> {
				try {
					this.perform(task);
				} finally {
					// In finally, so the waiting thread is released whatever perform does.
					latch.countDown();
				}
			});

			// An interrupt of the waiting thread is stored in thrown and the constructor returns,
			// while the task may still run later and set result.
			latch.await();

		} catch (Throwable t) {
			this.thrown = t;
		}
	}

	private void perform(Callable<T> task) {
		try {
			this.result = task.call();
		} catch (Throwable t) {
			this.thrown = t;
		}
	}

	public T getResult() {
		return this.result;
	}

	public Throwable getThrown() {
		return this.thrown;
	}
}
