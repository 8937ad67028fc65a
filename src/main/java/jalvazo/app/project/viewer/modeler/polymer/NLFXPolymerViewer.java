/*
 * Loads the polymer viewer's layout with a controller built from the project controller, the
 * polymer modeler and the atoms viewer of the modeler's cell; an IOException from the loading goes
 * to the caller.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.viewer.AtomsViewer;

import java.io.IOException;

/**
 * The polymer viewer (NLFXPolymerViewer.fxml): the atoms viewer of the polymer modeler's cell
 * beside the sequencer.
 */
public class NLFXPolymerViewer extends NLFXAppComponent<NLFXPolymerViewerController> {

    public NLFXPolymerViewer(NLFXProjectController projectController, PolymerModeler modeler, AtomsViewer atomsViewer) throws IOException {
        super("NLFXPolymerViewer.fxml", new NLFXPolymerViewerController(projectController, modeler, atomsViewer));
    }
}
