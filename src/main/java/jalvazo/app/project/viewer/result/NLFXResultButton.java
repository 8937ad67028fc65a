/*
 * Lazily creates a result viewer and its optional editor on the first mouse press, and reuses them
 * on later presses. Each press moves the project controller to the next AppMode when there is one
 * and installs the viewer's node and controller. It then installs the editor, or an empty Group
 * with false, and finally reloads the viewer so it shows the current result. Subclasses supply
 * only the two factory methods.
 */
package jalvazo.app.project.viewer.result;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;

import java.io.IOException;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

/**
 * A button of a result explorer. Pressed, it opens its result viewer and editor (made on the first
 * press, reused after) one AppMode deeper, so the viewer button goes back to the explorer.
 */
public abstract class NLFXResultButton<V extends NLFXResultViewer<?>, E extends NLFXResultEditor<?>> extends Button {

    protected NLFXProjectController projectController;

    private V resultViewer;

    private E resultEditor;

    protected NLFXResultButton(NLFXProjectController projectController, String title, Node graphic) {
        super(title, graphic);

        this.projectController = projectController;
        this.resultViewer = null;
        this.resultEditor = null;

        // Only mouse presses are handled; no action handler is set on the button.
        this.setOnMousePressed(event -> this.onMousePressed(event));
    }

    protected abstract V createResultViewer() throws IOException;

    /**
     * @return the editor of the viewer, or null for none
     */
    protected abstract E createResultEditor(V resultViewer) throws IOException;

    protected void onMousePressed(MouseEvent event) {
        // Without a controller nothing can be shown, so the press is ignored.
        if (this.projectController == null) {
            return;
        }

        if (this.resultViewer == null) {
            try {
                this.resultViewer = this.createResultViewer();
                // The editor is built only for a viewer. An IOException from either factory leaves
                // both null, so the next press tries again.
                this.resultEditor = this.resultViewer == null ? null : this.createResultEditor(this.resultViewer);
            } catch (IOException e) {
                e.printStackTrace();
                this.resultViewer = null;
                this.resultEditor = null;
            }
        }

        if (this.resultViewer == null) {
            return;
        }

        AppMode appMode = this.projectController.getAppMode();
        // At the last mode, or with no mode, the mode stays as it is and the panes are still
        // replaced.
        AppMode nextAppMode = appMode == null ? null : appMode.getNext();
        if (nextAppMode != null) {
            this.projectController.setAppMode(nextAppMode);
        }

        this.projectController.setViewerPane(this.resultViewer.getNode());
        this.projectController.setViewerController(this.resultViewer.getController());
        if (this.resultEditor != null) {
            this.projectController.setEditorPane(this.resultEditor.getNode(), true);
            this.projectController.setEditorController(this.resultEditor.getController());
        } else {
            this.projectController.setEditorPane(new Group(), false);
        }

        // The reload comes last, so the viewer reads its result once it is in place, and again
        // each time it is reused.
        this.resultViewer.reload();
    }
}
