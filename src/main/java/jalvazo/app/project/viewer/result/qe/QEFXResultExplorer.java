/*
 * Lists the result buttons of a QE project. The wave-function button is added only when the
 * project property reports a status for wave-function volumes, so the explorer may have no
 * buttons.
 */
package jalvazo.app.project.viewer.result.qe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.qe.volume3d.QEFXWaveFunctionsButton;
import jalvazo.project.property.qe.QEProjectProperty;

/**
 * The results of a QE project: the wave functions when its folder tells of them.
 */
public class QEFXResultExplorer extends NLFXResultExplorer {

    public QEFXResultExplorer(NLFXProjectController projectController, QEProjectProperty projectProperty) {
        super("QE results");

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        // A null status means there are no wave-function results, and no button is made.
        if (projectProperty.getVolume3DWfcStatus() != null) {
            this.addResultButton(new QEFXWaveFunctionsButton(projectController, projectProperty));
        }
    }
}
