/*
 * Registers a parameterless event that undoes the current model through the modeler. The factory
 * ignores any parameters and always builds the event. Its one operation shows the project, then
 * the modeler, fetches the modeler driver and returns the result of its undo call.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventUndoModel extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_undo_model";

    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Parameters are not read, so anything passed after the function name is accepted and
        // dropped.
        parser.putEventFactory(FUNCTION_NAME, params -> {
            return new NLFXAutopilotEventUndoModel();
        });
    }

    private NLFXAutopilotEventUndoModel() {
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

        // Only one operation is added, and its result comes straight from performOperation with no
        // pause.
        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    /**
     * Returns false at the first failing step, so undo is attempted only once the project, the
     * modeler and the driver are all available.
     */
    private boolean performOperation(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        boolean ret = true;
        ret = ret && this.showProject(projectController);
        ret = ret && this.showModeler(projectController);
        if (!ret) {
            return false;
        }

        final NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        // No tab is selected before the undo, unlike the other modeler events, which switch tabs
        // first.
        return modelerDriver.undoModel();
    }

    @Override
    public String toString() {
        return "Undo the Current Model.";
    }
}
