/*
 * Single-method contract that runs one operation against a project controller, taking a semiauto
 * flag, and returns an NLFXAutopilotResult.
 */
package jalvazo.app.autopilot.event;

import jalvazo.app.project.NLFXProjectController;

@FunctionalInterface
public interface NLFXAutopilotOperation {

    public NLFXAutopilotResult performOperation(NLFXProjectController controller, boolean semiauto);
}
