/*
 * Keeps one start time per run, with -1 meaning not yet started. start registers a callback with
 * Life that prints the running time.
 */
package jalvazo.app.timer;

import jalvazo.com.life.Life;

/**
 * The program's running time: started once at the start of the program, and printed when it ends.
 */
public final class NLFXTimer {

    private static NLFXTimer instance = null;

    public static synchronized NLFXTimer getInstance() {
        if (instance == null) {
            instance = new NLFXTimer();
        }

        return instance;
    }

    private long startTime;

    private NLFXTimer() {
        this.startTime = -1L;
    }

    /**
     * Only the first call starts the timer.
     */
    public synchronized void start() {
        // Later calls return here, so the callback is registered only once.
        if (this.startTime >= 0L) {
            return;
        }

        this.startTime = System.currentTimeMillis();
        Life.getInstance().addOnDead(() -> System.out.println("[NLFXTimer] running time: " + this.getRunningTime()));
    }

    /**
     * @return the time since start as "h:mm:ss", or null before start
     */
    public synchronized String getRunningTime() {
        if (this.startTime < 0L) {
            return null;
        }

        long seconds = (System.currentTimeMillis() - this.startTime) / 1000L;
        // Hours are not wrapped: 3725 seconds give "1:02:05", and 90000 seconds give "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
    }
}
