/*
 * Loads NLFXInterfaceEditor.fxml with a new NLFXInterfaceEditorController on the given interface
 * modeler; each initialize call goes to that controller, which rebuilds the interface from the
 * slabs and shows its values again.
 */
package jalvazo.app.project.editor.modeler.interfacemodel;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.interfacemodel.InterfaceModeler;

import java.io.IOException;

public final class NLFXInterfaceEditor extends NLFXModelerExtEditor<NLFXInterfaceEditorController, InterfaceModeler> {

    public NLFXInterfaceEditor(NLFXProjectController projectController, InterfaceModeler modeler) throws IOException {
        super("NLFXInterfaceEditor.fxml", new NLFXInterfaceEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
