package jalvazo.app.autopilot.event;

/*
 * a factory class for an event.
 */
@FunctionalInterface
public interface NLFXAutopilotEventFactory {

    /**
     * Builds one event from its description strings.
     */
    NLFXAutopilotEvent getEvent(String[] descriptions);
}
