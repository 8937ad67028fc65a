/*
 * Connects a project to the QE result explorer. The explorer reads a project property made from
 * the project folder, and no result file tree is offered.
 */
package jalvazo.app.project.viewer.result.qe;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.app.project.viewer.result.ResultAction;
import jalvazo.project.Project;
import jalvazo.project.property.qe.QEProjectProperty;

/**
 * Shows the results of a project in the QE mode, kept in the project folder.
 */
public class QEResultAction extends ResultAction<Project> {

    public QEResultAction(Project project, NLFXProjectController projectController) {
        super(project, projectController);
    }

    @Override
    protected QEFXResultExplorer createExplorer(NLFXProjectController projectController, Project project) {
        // Returns null instead of throwing when either argument is missing. Otherwise each call
        // builds a fresh property from the folder, so the results on disk are read anew.
        if (projectController == null || project == null) {
            return null;
        } else {
            return new QEFXResultExplorer(projectController, new QEProjectProperty(project.getDirectory()));
        }
    }

    /**
     * The results are files of the project folder itself: no tree of a result folder.
     */
    @Override
    protected NLFXResultFileTree createFileTree(NLFXProjectController projectController, Project project) {
        return null;
    }
}
