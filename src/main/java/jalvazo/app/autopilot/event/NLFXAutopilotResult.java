/*
 * Holds, with getters only, an operation's success flag, a pausing time and an optional
 * GoingManually value.
 */
package jalvazo.app.autopilot.event;

public final class NLFXAutopilotResult {

    private boolean succeeded;
    private long pausingTime;
    private GoingManually goingManually;

    /**
     * The shorter constructors chain to the full one with a pausing time of 0 and a null
     * GoingManually.
     */
    public NLFXAutopilotResult(boolean succeeded) {
        this(succeeded, 0L);
    }

    public NLFXAutopilotResult(boolean succeeded, long pausingTime) {
        this(succeeded, pausingTime, null);
    }

    public NLFXAutopilotResult(boolean succeeded, long pausingTime, GoingManually goingManually) {
        this.succeeded = succeeded;
        this.pausingTime = pausingTime;
        this.goingManually = goingManually;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    public long getPausingTime() {
        return this.pausingTime;
    }

    public GoingManually getGoingManually() {
        return this.goingManually;
    }
}
