/*
 * The result-file tree of a TB3 project, rooted at the project's result directory. A null project
 * passes null, so the superclass throws IOException, as it does for a missing folder.
 */
package jalvazo.app.project.editor.result.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

/**
 * The files of a TB3 project's result folder.
 */
public class TB3FXResultFileTree extends NLFXResultFileTree {

    public TB3FXResultFileTree(NLFXProjectController projectController, TB3Project project) throws IOException {
        super(project == null ? null : project.getResultDirectory());
    }
}
