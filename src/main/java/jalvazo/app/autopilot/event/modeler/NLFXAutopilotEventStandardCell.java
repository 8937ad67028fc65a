/*
 * Registers an autopilot event under the function name that brings the project and its modeler
 * into view, switches the modeler editor to the crystal tab and asks its driver to find a standard
 * cell. Each factory lookup builds a new event. initializeOperations contributes a single step
 * whose success is the boolean from performOperation.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventStandardCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_standard_cell";

    public static void register(final NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        // Params are ignored, so the event takes no arguments.
        eventParser.putEventFactory(FUNCTION_NAME, params -> new NLFXAutopilotEventStandardCell());
    }

    private NLFXAutopilotEventStandardCell() {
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

        // semiAuto is unused, and no pause value or manual-mode callback is given.
        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.performOperation(projectController)));
    }

    private boolean performOperation(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        boolean shown = true;
        // showModeler runs only if showProject succeeded, and either failure ends the step with
        // false.
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver editorDriver = this.getModelerDriver(projectController);
        if (editorDriver == null) {
            return false;
        }

        // The crystal tab is shown before runStandardCell, whose boolean becomes the step's
        // result.
        editorDriver.showCrystalTab();

        return editorDriver.runStandardCell();
    }

    @Override
    public String toString() {
        return "Find a Standard Cell, for the Crystal Model.";
    }
}
