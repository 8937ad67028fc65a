/*
 * Loads the packing molecules editor from NLFXPackmolEditor.fxml with a new controller bound to
 * the given modeler, and hands each re-initialization to that controller.
 */
package jalvazo.app.project.editor.modeler.packmol;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler;

import java.io.IOException;

public final class NLFXPackmolEditor extends NLFXModelerExtEditor<NLFXPackmolEditorController, PackmolModeler> {

    public NLFXPackmolEditor(NLFXProjectController projectController, PackmolModeler modeler) throws IOException {
        super("NLFXPackmolEditor.fxml", new NLFXPackmolEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        // When there is no controller, initialize does nothing.
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
