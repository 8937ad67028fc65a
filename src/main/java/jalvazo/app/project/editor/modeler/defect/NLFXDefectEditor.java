/*
 * Loads NLFXDefectEditor.fxml with a new NLFXDefectEditorController on the given defect modeler;
 * each initialize call goes to that controller, which puts the modeler back to its start and the
 * fields to their defaults.
 */
package jalvazo.app.project.editor.modeler.defect;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.defect.DefectModeler;

import java.io.IOException;

public final class NLFXDefectEditor extends NLFXModelerExtEditor<NLFXDefectEditorController, DefectModeler> {

    public NLFXDefectEditor(NLFXProjectController projectController, DefectModeler modeler) throws IOException {
        super("NLFXDefectEditor.fxml", new NLFXDefectEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
