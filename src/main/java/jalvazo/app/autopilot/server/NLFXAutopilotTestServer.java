/*
 * Splits the typed command into statements locally, with no request and nothing to cancel, so stop
 * only sets the inherited flag. The result is either the trimmed non-blank statements in their
 * order or an error when none remain.
 */
package jalvazo.app.autopilot.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The server of the debug setting: nothing is asked, the command already is the script, one
 * statement per line or separated by ';'.
 */
public final class NLFXAutopilotTestServer extends NLFXAutopilotServer {

    public NLFXAutopilotTestServer() {
        super();
    }

    /**
     * Blank statements are dropped; a command with none is an error.
     */
    @Override
    public NLFXAutopilotServerResult convertToSource(String command) {
        this.setStoppedByUser(false);

        List<String> source = new ArrayList<>();
        // Every semicolon, carriage return or newline splits, so "a; b\r\n c" gives "a", " b", ""
        // and " c", and trimming and the empty check below reduce these to a, b and c.
        String[] statements = command == null ? new String[0] : command.split("[;\\r\\n]");
        for (String statement : statements) {
            statement = statement == null ? null : statement.trim();
            if (statement != null && !statement.isEmpty()) {
                source.add(statement);
            }
        }

        System.out.println("[Autopilot] test server: " + source.size() + " statement(s).");

        if (source.isEmpty()) {
            return NLFXAutopilotServerResult.ofError("The command holds no statement.");
        }

        return NLFXAutopilotServerResult.ofSource(source.toArray(new String[source.size()]));
    }
}
