/*
 * Batches work for the JavaFX thread. runLater stores the newest runnable and, when no waiter
 * exists, starts a daemon thread that sleeps and then hands whatever is stored to
 * Platform.runLater. The pending, thread and first fields are shared with that waiter, and both
 * sides read them only under this object's monitor.
 */
package jalvazo.com.fx;

import javafx.application.Platform;

/**
 * Runs requests on the JavaFX thread after a wait; requests made during the wait collapse into
 * the latest one. The first run waits firstSleepingTime (if firstSleeping), every later run
 * sleepingTime (if sleeping).
 */
public class FXBufferedThread {

	private long sleepingTime;

	private boolean sleeping;

	private long firstSleepingTime;

	private boolean firstSleeping;

	/**
	 * True until the first runLater that starts a waiter; while true, it chooses the first delay
	 * settings.
	 */
	private boolean first;

	private Runnable pending;

	private Thread thread;

	public FXBufferedThread(long sleepingTime, boolean sleeping) {
		this.sleepingTime = sleepingTime;
		this.sleeping = sleeping;
		this.firstSleepingTime = sleepingTime;
		// Off by default, so the first run happens without delay until setFirstSleeping(true) is
		// called.
		this.firstSleeping = false;
		this.first = true;
		this.pending = null;
		this.thread = null;
	}

	public synchronized void setFirstSleeping(boolean firstSleeping) {
		this.firstSleeping = firstSleeping;
	}

	public synchronized void setFirstSleepingTime(long firstSleepingTime) {
		this.firstSleepingTime = firstSleepingTime;
	}

	/**
	 * Queues the runnable in place of any one still waiting, and starts the wait if none is going.
	 */
	public synchronized void runLater(Runnable runnable) {
		if (runnable == null) {
			return;
		}

		this.pending = runnable;
		if (this.thread != null) {
			// A waiter is already sleeping; when it wakes it takes this newer runnable, and the
			// one replaced never runs.
			return;
		}

		long time;
		if (this.first) {
			time = this.firstSleeping ? this.firstSleepingTime : 0L;
		} else {
			time = this.sleeping ? this.sleepingTime : 0L;
		}
		this.first = false;

		this.thread = new Thread(() -> this.runAfter(time));
		// Daemon, so a waiting thread does not keep the JVM alive.
		this.thread.setDaemon(true);
		this.thread.start();
	}

	private void runAfter(long time) {
		if (time > 0L) {
			try {
				// An interrupt ends the wait early, and the stored runnable still runs.
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Runnable runnable;
		synchronized (this) {
			runnable = this.pending;
			this.pending = null;
			// Cleared together under the lock, so a runLater after this point starts a new waiter
			// and no runnable is left behind with nobody to take it.
			this.thread = null;
		}

		if (runnable != null) {
			Platform.runLater(runnable);
		}
	}
}
