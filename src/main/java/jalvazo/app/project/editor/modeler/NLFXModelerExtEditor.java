/*
 * Base for modeler extension editors. It loads the FXML component with its controller, rejects a
 * null modeler, and makes the root node take focus on mouse release. Subclasses supply
 * initialize().
 */
package jalvazo.app.project.editor.modeler;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.NLFXAppController;
import jalvazo.app.project.viewer.modeler.ModelerBase;

import java.io.IOException;

public abstract class NLFXModelerExtEditor<C extends NLFXAppController, M extends ModelerBase> extends NLFXAppComponent<C> {

    protected NLFXModelerExtEditor(String fileFXML, C controller, M modeler) throws IOException {
        super(fileFXML, controller);

        // The modeler is only checked here, not kept. The check runs after the FXML has been
        // loaded by the super constructor.
        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        if (this.node != null) {
            this.node.setOnMouseReleased(event -> {
                this.node.requestFocus();
            });
        }
    }

    public abstract void initialize();
}
