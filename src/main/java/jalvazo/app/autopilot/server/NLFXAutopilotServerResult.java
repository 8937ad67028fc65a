/*
 * Holds the answer of a conversion and is built only through the two factories. A source result
 * therefore always has error false and no message, and an error result always has a null source.
 * Callers test isError first and then read the matching getter.
 */
package jalvazo.app.autopilot.server;

/**
 * What a server answers: the script's source lines, or an error and its message.
 */
public final class NLFXAutopilotServerResult {

    /**
     * A null array is accepted and still counts as success.
     */
    public static NLFXAutopilotServerResult ofSource(String[] source) {
        return new NLFXAutopilotServerResult(source, false, null);
    }

    public static NLFXAutopilotServerResult ofError(String errorMessage) {
        // Flagged as an error even when the message is null.
        return new NLFXAutopilotServerResult(null, true, errorMessage);
    }

    private String[] source;

    private boolean error;

    private String errorMessage;

    private NLFXAutopilotServerResult(String[] source, boolean error, String errorMessage) {
        this.source = source;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * Null for an error.
     */
    public String[] getSource() {
        return this.source;
    }

    public boolean isError() {
        return this.error;
    }

    /**
     * Null unless an error.
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
