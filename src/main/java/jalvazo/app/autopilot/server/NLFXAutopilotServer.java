/*
 * Base of the conversion servers. The stopped flag is the only state shared between the worker
 * thread running convertToSource and the thread calling stop, and both accessors lock the server
 * so each thread sees the latest value. Subclasses clear the flag at the start of each conversion
 * and read it when the conversion ends.
 */
package jalvazo.app.autopilot.server;

/**
 * Converts the user's command to Autopilot script lines. convertToSource runs on a worker thread;
 * stop() may come from the FX thread while it runs, and isStoppedByUser tells so afterwards.
 */
public abstract class NLFXAutopilotServer {

    private boolean stoppedByUser;

    protected NLFXAutopilotServer() {
        this.stoppedByUser = false;
    }

    /**
     * Never null: the script lines, or an error and its message.
     */
    public abstract NLFXAutopilotServerResult convertToSource(String command);

    /**
     * True when stop() came after the last conversion began.
     */
    public synchronized boolean isStoppedByUser() {
        return this.stoppedByUser;
    }

    /**
     * Called with false at the start of each conversion.
     */
    protected synchronized void setStoppedByUser(boolean stoppedByUser) {
        this.stoppedByUser = stoppedByUser;
    }

    /**
     * Only raises the flag; subclasses that have work in flight override this to abort it and call
     * this first.
     */
    public void stop() {
        this.setStoppedByUser(true);
    }
}
