/*
 * Feeds the in-process test server one mixed command and one empty command and checks the
 * statements or the error it returns; no network and no FX are involved.
 */
package jalvazo.app.autopilot.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NLFXAutopilotTestServerTest {

    /**
     * The command is the script: statements split on lines and ';', blanks dropped; a command
     * with no statement is an error.
     */
    @Test
    void commandIsTheScript() {
        NLFXAutopilotTestServer server = new NLFXAutopilotTestServer();

        NLFXAutopilotServerResult result = server.convertToSource(
                " nanolabo_modeler_super_cell(2, 2, 1) ;; nanolabo_modeler_primitive_cell()\r\n\n nanolabo_error 'x' ");
        assertFalse(result.isError());
        assertArrayEquals(new String[] { "nanolabo_modeler_super_cell(2, 2, 1)",
                "nanolabo_modeler_primitive_cell()", "nanolabo_error 'x'" }, result.getSource());

        // Only separators and spaces: nothing is left, so the result must be an error with a
        // non-blank message.
        result = server.convertToSource(" ;\n ");
        assertTrue(result.isError());
        assertTrue(result.getErrorMessage() != null && !result.getErrorMessage().isBlank());
    }
}
