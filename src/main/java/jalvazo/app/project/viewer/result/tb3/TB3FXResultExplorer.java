/*
 * Result explorer for TB3 projects. It adds a band button and then a DOS button, each only when
 * its image file exists in the result folder.
 */
package jalvazo.app.project.viewer.result.tb3;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.app.project.viewer.result.tb3.image.TB3FXBandButton;
import jalvazo.app.project.viewer.result.tb3.image.TB3FXDOSButton;
import jalvazo.project.tb3.TB3Project;

import java.io.File;

/**
 * The results of a TB3 project: a button for each result image found in its result folder.
 */
public class TB3FXResultExplorer extends NLFXResultExplorer {

    public TB3FXResultExplorer(NLFXProjectController projectController, TB3Project project) {
        super("TB3 results");

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        File directory = project.getResultDirectory();
        // Uses the buttons' own public image names, so the file checked here and the file a button
        // opens always share one name.
        if (new File(directory, TB3FXBandButton.IMAGE_NAME).isFile()) {
            this.addResultButton(new TB3FXBandButton(projectController, project));
        }

        if (new File(directory, TB3FXDOSButton.IMAGE_NAME).isFile()) {
            this.addResultButton(new TB3FXDOSButton(projectController, project));
        }
    }
}
