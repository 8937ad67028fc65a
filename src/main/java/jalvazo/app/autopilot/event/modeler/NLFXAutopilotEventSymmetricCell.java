/*
 * Registers an event that symmetrizes the crystal model, with an optional tolerance taken from the
 * first parameter. Its one operation shows the project, then the modeler, fetches the modeler
 * driver and switches to the crystal tab. It then runs the symmetrization with the tolerance when
 * one was given, and with the driver's no-argument overload otherwise.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventSymmetricCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_symmetric_cell";

    /**
     * Null when no parameter is given or the first one does not parse; null selects the
     * no-argument driver call.
     */
    private Double threshold;

    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // This factory never returns null, so the event is built even with no parameters or bad
        // ones, and any parameters after the first are ignored.
        parser.putEventFactory(FUNCTION_NAME, params -> {
            Double threshold = null;
            if (params != null && params.length > 0) {
                threshold = parser.parseDouble(params[0]);
            }

            return new NLFXAutopilotEventSymmetricCell(threshold);
        });
    }

    private NLFXAutopilotEventSymmetricCell(Double threshold) {
        super();

        this.threshold = threshold;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    /**
     * Fails before touching the crystal tab if the project, the modeler or the driver cannot be
     * obtained.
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

        modelerDriver.showCrystalTab();

        // A given threshold is passed as a primitive double to the one-argument overload.
        if (this.threshold != null) {
            return modelerDriver.runSymmetricCell(this.threshold.doubleValue());
        } else {
            return modelerDriver.runSymmetricCell();
        }
    }

    @Override
    public String toString() {
        return "Symmetrize the Crystal Model.";
    }
}
