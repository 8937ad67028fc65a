/*
 * Registers an autopilot event under the function name that brings the project and its modeler
 * into view and asks the modeler editor driver to reflect the model, with no tab switch first. The
 * factory ignores parameters and builds a new event on each lookup. initializeOperations adds a
 * single step whose success is the boolean from performOperation.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventReflectModel extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_reflect_model";

    public static void register(final NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        // Params are ignored, so the event takes no arguments.
        eventParser.putEventFactory(FUNCTION_NAME, params -> new NLFXAutopilotEventReflectModel());
    }

    private NLFXAutopilotEventReflectModel() {
        super();
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // semiAuto goes unused, and the result carries only the success flag, with no pause value.
        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.performOperation(projectController)));
    }

    private boolean performOperation(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        boolean shown = true;
        // Short-circuit chain: any failed show returns false before a driver is looked up.
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver editorDriver = this.getModelerDriver(projectController);
        if (editorDriver == null) {
            return false;
        }

        // The driver's boolean is returned directly as the step's outcome.
        return editorDriver.reflectModel();
    }

    @Override
    public String toString() {
        return "Finalize the Model.";
    }
}
