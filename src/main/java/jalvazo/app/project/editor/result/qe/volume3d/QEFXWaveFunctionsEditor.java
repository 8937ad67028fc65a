/*
 * The band editor beside the wave-function viewer: it loads QEFXWaveFunctionsEditor.fxml with a
 * new controller tied to the given viewer controller, whose constructor refuses a null viewer
 * controller.
 */
package jalvazo.app.project.editor.result.qe.volume3d;

import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.qe.volume3d.QEFXWaveFunctionsViewerController;

import java.io.IOException;

/**
 * The band choice beside the wave-function viewer.
 */
public class QEFXWaveFunctionsEditor extends NLFXResultEditor<QEFXWaveFunctionsEditorController> {

    public QEFXWaveFunctionsEditor(QEFXWaveFunctionsViewerController viewerController) throws IOException {
        super("QEFXWaveFunctionsEditor.fxml", new QEFXWaveFunctionsEditorController(viewerController));
    }
}
