/*
 * Outcomes that a batch run reports to its dialog when it ends.
 */
package jalvazo.app.autopilot;

public enum BatchEndingStatus {

    SUCCEEDED,

    ERRROR,

    USER_STOPPED;

}
