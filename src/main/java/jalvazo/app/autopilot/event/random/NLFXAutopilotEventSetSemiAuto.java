/*
 * Registers a parser factory under the script function name that turns one flag argument into an
 * event. That event adds a single operation to the batch, which writes the flag into the
 * NLFXAutopilot singleton and reports success. The factory must be registered before a script is
 * parsed. A missing or unreadable first argument yields null instead of an event, and arguments
 * after the first are ignored.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;

import java.util.List;

/**
 * Event that switches semi-auto on or off. The batch reads the setting once per event, so the
 * switch takes effect from the next event, and restores it when the batch ends.
 */
public final class NLFXAutopilotEventSetSemiAuto extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_set_semi_auto";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            if (params == null || params.length < 1) {
                return null;
            }

            // An unreadable flag, such as None, creates no event.
            Boolean semiAuto = parser.parseBoolean(params[0]);
            if (semiAuto == null) {
                return null;
            }

            return new NLFXAutopilotEventSetSemiAuto(semiAuto);
        });
    }

    private boolean semiAuto;

    private NLFXAutopilotEventSetSemiAuto(boolean semiAuto) {
        super();
        this.semiAuto = semiAuto;
    }

    /**
     * Nothing to stop, since the single operation finishes as soon as it runs.
     */
    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // projectController is never used here.
        operations.add((projectController, semiAuto) -> {
            // The value passed on is the field set at construction, not the operation's own second
            // parameter, and the result is success in every case.
            System.out.println("[Autopilot] " + FUNCTION_NAME + " " + this.semiAuto);
            NLFXAutopilot.getInstance().setSemiAuto(this.semiAuto);
            return new NLFXAutopilotResult(true);
        });
    }

    /**
     * Text shown in the batch list and progress, chosen only by the stored flag.
     */
    public String toString() {
        return this.semiAuto ? "Switch Semi-Auto Mode On." : "Switch Semi-Auto Mode Off.";
    }
}
