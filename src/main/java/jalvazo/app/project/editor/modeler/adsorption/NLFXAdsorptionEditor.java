/*
 * Adsorption editor component. It builds its controller from the project controller and the
 * modeler, loads NLFXAdsorptionEditor.fxml, and forwards initialize to that controller when one
 * exists.
 */
package jalvazo.app.project.editor.modeler.adsorption;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerExtEditor;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler;

import java.io.IOException;

public final class NLFXAdsorptionEditor
        extends NLFXModelerExtEditor<NLFXAdsorptionEditorController, AdsorptionModeler> {

    public NLFXAdsorptionEditor(NLFXProjectController projectController, AdsorptionModeler modeler)
            throws IOException {

        super("NLFXAdsorptionEditor.fxml", new NLFXAdsorptionEditorController(projectController, modeler), modeler);
    }

    @Override
    public void initialize() {
        if (this.controller != null) {
            this.controller.initialize();
        }
    }
}
