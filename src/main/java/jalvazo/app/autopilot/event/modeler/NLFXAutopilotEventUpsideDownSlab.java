/*
 * Registers a parameterless event that turns the slab model upside down along the c axis. The
 * factory ignores any parameters and always builds the event. Its one operation shows the project,
 * then the modeler, fetches the modeler driver, switches to the slab tab and returns the driver's
 * result.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventUpsideDownSlab extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_upside_down_slab";

    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Parameters are never read, so any arguments are accepted and ignored.
        parser.putEventFactory(FUNCTION_NAME, params -> {
            return new NLFXAutopilotEventUpsideDownSlab();
        });
    }

    private NLFXAutopilotEventUpsideDownSlab() {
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

        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    /**
     * Each check short-circuits, so a failure to show the project or the modeler, or a missing
     * driver, returns false before the slab tab is touched.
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

        // The slab tab is selected first, and the flip runs afterwards through the same driver.
        modelerDriver.showSlabTab();
        return modelerDriver.runUpsideDownSlab();
    }

    @Override
    public String toString() {
        return "Upside-Down along c-axis, for the Slab Model.";
    }
}
