/*
 * Result button for wave functions. It builds the viewer from the project controller and property
 * given at construction. It then builds the editor from that viewer's controller, so the editor
 * and the viewer work on the same controller.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.qe.volume3d.QEFXWaveFunctionsEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.project.property.qe.QEProjectProperty;

import java.io.IOException;

/**
 * Opens the wave-function viewer of a QE project, with its band editor.
 */
public class QEFXWaveFunctionsButton extends NLFXResultButton<QEFXWaveFunctionsViewer, QEFXWaveFunctionsEditor> {

    private QEProjectProperty projectProperty;

    public QEFXWaveFunctionsButton(NLFXProjectController projectController, QEProjectProperty projectProperty) {
        super(projectController, "Wave Function", null);

        // Checked here so a missing property fails at construction, before any viewer is made.
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
    }

    @Override
    protected QEFXWaveFunctionsViewer createResultViewer() throws IOException {
        return new QEFXWaveFunctionsViewer(this.projectController, this.projectProperty);
    }

    @Override
    protected QEFXWaveFunctionsEditor createResultEditor(QEFXWaveFunctionsViewer resultViewer) throws IOException {
        // Uses the controller of the viewer just created, not a new one.
        return new QEFXWaveFunctionsEditor(resultViewer.getController());
    }
}
