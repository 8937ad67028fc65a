/*
 * Autopilot event without arguments that, in a single operation, makes sure the project and
 * modeler are shown, opens the modeler's crystal tab and runs the primitive-cell search, whose
 * driver return value becomes the step result.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventPrimitiveCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_primitive_cell";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Arguments are ignored, so every call of this function yields an event.
        parser.putEventFactory(FUNCTION_NAME, (p) -> new NLFXAutopilotEventPrimitiveCell());
    }

    private NLFXAutopilotEventPrimitiveCell() {
        super();
    }

    @Override
    public void stopOperations() {
        // nothing
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        // The && chain stops at the first failure; a failed show or a missing modeler driver ends
        // the step with false before the crystal tab is opened.
        boolean ret = true;
        ret = ret && this.showProject(projectController);
        ret = ret && this.showModeler(projectController);

        if (!ret) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCrystalTab();

        return modelerDriver.runPrimitiveCell();
    }

    @Override
    public String toString() {
        return "Find a Primitive Cell, for the Crystal Model.";
    }
}
