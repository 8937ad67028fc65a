/*
 * Parses an autopilot call that takes no arguments and runs it as one modeler operation. The
 * operation brings up the project and modeler, opens the crystal tab and calls the modeler
 * driver's runHexagonalCell. It returns false as soon as any of these steps fails.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventHexagonalCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_hexagonal_cell";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            // Parameters are ignored, so this call never fails to parse.
            return new NLFXAutopilotEventHexagonalCell();
        });
    }

    private NLFXAutopilotEventHexagonalCell() {
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

        // The semi-auto flag is not used; the step runs the same either way.
        autopilotOperations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME)
                .toString());

        boolean done = true;
        // Short-circuit: the modeler is shown only if showing the project succeeded.
        done = done && super.showProject(projectController);
        done = done && super.showModeler(projectController);
        if (!done) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = super.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCrystalTab();
        // The crystal tab is shown first and its outcome is not checked; only runHexagonalCell's
        // boolean decides the result.
        done = done && modelerDriver.runHexagonalCell();

        return done;
    }

    @Override
    public String toString() {
        return "Orthorhombic -> Hexagonal, for the Crystal Model.";
    }
}
