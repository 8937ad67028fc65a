/*
 * Base for modeler autopilot events, giving subclasses two helpers: showModeler switches the
 * project into the modeler mode, and getModelerDriver fetches the modeler editor's driver.
 * Subclasses call showModeler before getModelerDriver.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

public abstract class
NLFXAutopilotEventModeler extends NLFXAutopilotEvent {

    protected
    NLFXAutopilotEventModeler() {
        super();
    }

    protected final boolean
    showModeler(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        if (projectController.getAppMode() == AppMode.MODELER) {
            return true;
        }

        // go back through the app modes until the normal mode, then open the modeler
        int maxAppMode = AppMode.values().length;

        for (int i = 0; i < maxAppMode; i++) {
            if (projectController.getAppMode() == AppMode.MODELER) {
                break;
            }

            if (projectController.getAppMode() == AppMode.NORMAL) {
                // Opening the modeler from NORMAL is expected to change the mode, and the check
                // after the loop confirms whether it did.
                projectController.showModeler();
                break;
            }

            projectController.goBackAppMode();
        }

        if (projectController.getAppMode() == AppMode.MODELER) {
            return true;
        } else {
            return false;
        }
    }

    protected final NLFXModelerEditorDriver
    getModelerDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        NLFXAppController appController = projectController.getEditorController(AppMode.MODELER);
        // Returns null when the modeler editor controller is absent or is not an
        // NLFXModelerEditorController, so callers must check for null.
        if (appController == null || !(appController instanceof NLFXModelerEditorController)) {
            return null;
        }

        return ((NLFXModelerEditorController) appController).getDriver();
    }
}
