/*
 * The result-file tree of an SLHMC project, rooted at the project's result directory. A null
 * project passes null, so the superclass throws IOException, as it also does when the folder is
 * missing.
 */
package jalvazo.app.project.editor.result.slhmc;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.project.slhmc.HMCProject;

import java.io.IOException;

/**
 * The files of an SLHMC project's result folder.
 */
public class HMCFXResultFileTree extends NLFXResultFileTree {

    public HMCFXResultFileTree(NLFXProjectController projectController, HMCProject project) throws IOException {
        super(project == null ? null : project.getResultDirectory());
    }
}
