/*
 * Loads the slab editor from NLFXSlabEditor.fxml with a new controller bound to the given modeler,
 * and hands each re-initialization to that controller.
 */
package jalvazo.app.project.editor.modeler.slabmodel;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.slabmodel.SlabModeler;

import java.io.IOException;

public final class NLFXSlabEditor extends NLFXModelerExtEditor<NLFXSlabEditorController, SlabModeler> {

    public NLFXSlabEditor(NLFXProjectController projectController, SlabModeler modeler) throws IOException {
        super("NLFXSlabEditor.fxml", new NLFXSlabEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        // With no controller, nothing is reset.
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
