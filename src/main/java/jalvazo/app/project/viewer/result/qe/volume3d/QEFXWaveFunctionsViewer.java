/*
 * Volume viewer whose controller is a new wave-function controller for the given property. The
 * cell of the controller's project is passed along, or null when there is no project controller.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.volume3d.NLFXVolume3DViewer;
import jalvazo.project.property.qe.QEProjectProperty;

/**
 * Shows the wave function of a chosen band over the atoms of the project.
 */
public class QEFXWaveFunctionsViewer extends NLFXVolume3DViewer<QEFXWaveFunctionsViewerController> {

    public QEFXWaveFunctionsViewer(NLFXProjectController projectController, QEProjectProperty projectProperty) {
        super(projectController, new QEFXWaveFunctionsViewerController(projectController, projectProperty),
                projectController == null ? null : projectController.getProject().getCell());
    }
}
