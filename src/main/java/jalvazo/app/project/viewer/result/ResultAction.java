/*
 * Switches the project view to a result browser for a project of type P. showResult builds the
 * explorer and file tree through the two subclass factories and advances the AppMode. It stacks
 * the explorer over the viewer pane after clearing earlier stacked nodes, and puts the file tree,
 * or an empty Group, in the editor pane. Both constructor arguments are required.
 */
package jalvazo.app.project.viewer.result;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;

import javafx.scene.Group;

/**
 * Shows a project's results one AppMode deeper: the explorer over the viewer pane and the file
 * tree of the result folder in the editor pane. The viewer button goes back.
 */
public abstract class ResultAction<P> {

    private P project;

    private NLFXProjectController projectController;

    protected ResultAction(P project, NLFXProjectController projectController) {
        super();

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.project = project;
        this.projectController = projectController;
    }

    protected abstract NLFXResultExplorer createExplorer(NLFXProjectController projectController, P project);

    protected abstract NLFXResultFileTree createFileTree(NLFXProjectController projectController, P project);

    public void showResult() {
        NLFXResultExplorer explorer = this.createExplorer(this.projectController, this.project);
        NLFXResultFileTree fileTree = this.createFileTree(this.projectController, this.project);

        AppMode appMode = this.projectController.getAppMode();
        AppMode nextAppMode = appMode == null ? null : appMode.getNext();
        if (nextAppMode == null) {
            // With no next mode, or no mode at all, MODELER_EXT is used, so the mode is always
            // set.
            nextAppMode = AppMode.MODELER_EXT;
        }
        this.projectController.setAppMode(nextAppMode);

        // Earlier stacked panes are cleared first, so repeated calls leave a single explorer.
        this.projectController.clearStackedsOnViewerPane();
        if (explorer != null) {
            this.projectController.stackOnViewerPane(explorer);
        }

        // A factory may return null; an empty Group then fills the editor pane.
        this.projectController.setEditorPane(fileTree == null ? new Group() : fileTree, false);
        System.out.println("[Result] " + this.projectController.getProject().getName() + ": results shown");
    }
}
