/*
 * Single-method callback taking one boolean flag, usable as a lambda.
 */
package jalvazo.app.autopilot.event;

@FunctionalInterface
public interface GoingManually {

    void onGoingManually(boolean goingToDoManually);
}
