/*
 * Base of the editors shown beside result viewers: a subclass passes its FXML file name and its
 * controller to NLFXAppComponent, and construction can throw IOException.
 */
package jalvazo.app.project.editor.result;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.NLFXAppController;

import java.io.IOException;

/**
 * The editor shown beside a result viewer, loaded from its FXML.
 */
public abstract class NLFXResultEditor<C extends NLFXAppController> extends NLFXAppComponent<C> {

    protected NLFXResultEditor(String fileFXML, C controller) throws IOException {
        super(fileFXML, controller);
    }
}
