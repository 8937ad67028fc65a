/*
 * Registers an autopilot event that converts a hexagonal crystal model to an orthorhombic cell. It
 * queues one operation that shows the project and modeler, opens the crystal tab and asks the
 * modeler driver for the conversion, reporting the driver's boolean as the step's result.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventOrthorhombicCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_orthorhombic_cell";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Arguments are ignored, so this factory never returns null.
        parser.putEventFactory(FUNCTION_NAME, (String[] commands) -> {
            return new NLFXAutopilotEventOrthorhombicCell();
        });
    }

    private NLFXAutopilotEventOrthorhombicCell() {
        super();
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME);

        boolean shown = true;
        // The && chain skips showModeler once showProject has failed, and the driver is then never
        // touched.
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCrystalTab();

        return modelerDriver.runOrthorhombicCell();
    }

    @Override
    public String toString() {
        return "Hexagonal -> Orthorhombic, for the Crystal Model.";
    }
}
