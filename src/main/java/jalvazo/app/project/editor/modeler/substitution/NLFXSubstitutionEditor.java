/*
 * Loads the substitution editor from NLFXSubstitutionEditor.fxml with a new controller bound to
 * the given modeler, and hands each re-initialization to that controller.
 */
package jalvazo.app.project.editor.modeler.substitution;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;

import java.io.IOException;

public final class NLFXSubstitutionEditor
        extends NLFXModelerExtEditor<NLFXSubstitutionEditorController, SubstitutionModeler> {

    public NLFXSubstitutionEditor(NLFXProjectController projectController, SubstitutionModeler modeler)
            throws IOException {

        super("NLFXSubstitutionEditor.fxml", new NLFXSubstitutionEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        // When the controller is null, initialize has no effect.
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
