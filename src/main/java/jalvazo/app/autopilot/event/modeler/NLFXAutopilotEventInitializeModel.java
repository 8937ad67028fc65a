/*
 * Defines an autopilot event that initializes the model in the modeler editor. register() binds a
 * factory to FUNCTION_NAME, and initializeOperations() appends a single operation. When the batch
 * runs that operation, it makes the project and the modeler visible, fetches the modeler driver
 * and wraps the driver's initializeModel() outcome in a result.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventInitializeModel extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_initialize_model";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // The factory never reads params, so any parameter array, including null or an empty one,
        // yields a fresh event with no configuration.
        parser.putEventFactory(FUNCTION_NAME, (params) -> {
            return new NLFXAutopilotEventInitializeModel();
        });
    }

    private NLFXAutopilotEventInitializeModel() {
        super();
    }

    @Override
    public void stopOperations() {
        // do nothing
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        // A null list is ignored, so no operation is registered and the event does nothing when
        // run.
        if (operations == null) {
            return;
        }

        // Initialize the Model
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        // The && chain short-circuits, so showModeler runs only after showProject succeeds; either
        // failure returns false before the driver is looked up.
        boolean shown = true;
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);

        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);

        if (modelerDriver == null) {
            return false;
        }

        return modelerDriver.initializeModel();
    }

    @Override
    public String toString() {
        return "Initialize the Model.";
    }
}
