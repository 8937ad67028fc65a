/*
 * Wraps an existing project and builds the path of its result folder, tb3, under the project's
 * directory; the File is only built, not created or checked.
 */
package jalvazo.project.tb3;

import jalvazo.project.Project;

import java.io.File;

/**
 * A project in the TB3 mode: its results (images such as band.png, dos.png) are kept in the
 * folder "tb3" of the project folder.
 */
public class TB3Project extends Project {

    private static final String RESULT_DIR = "tb3";

    public TB3Project(Project project) {
        super(project);
    }

    public File getResultDirectory() {
        return new File(this.getDirectory(), RESULT_DIR);
    }
}
