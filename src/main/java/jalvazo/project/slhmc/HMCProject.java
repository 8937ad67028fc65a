/*
 * Wraps an existing project and builds the path of its result folder, slhmc, under the project's
 * directory; the folder is not created or checked.
 */
package jalvazo.project.slhmc;

import jalvazo.project.Project;

import java.io.File;

/**
 * A project in the SLHMC mode: its results are kept in the folder "slhmc" of the project folder.
 */
public class HMCProject extends Project {

    private static final String RESULT_DIR = "slhmc";

    public HMCProject(Project project) {
        super(project);
    }

    public File getResultDirectory() {
        return new File(this.getDirectory(), RESULT_DIR);
    }
}
