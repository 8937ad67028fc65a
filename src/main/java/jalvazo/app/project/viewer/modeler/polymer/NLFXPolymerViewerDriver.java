/*
 * Binds the generic NLFXAppControllerDriver to the polymer viewer controller; the controller's
 * getDriver creates it.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXAppControllerDriver;

public final class NLFXPolymerViewerDriver extends NLFXAppControllerDriver<NLFXPolymerViewerController> {

    protected NLFXPolymerViewerDriver(NLFXPolymerViewerController controller) {
        super(controller);
    }
}
