/*
 * DOS button: passes the text "DOS" and the image name dos.png to the image button base, and
 * returns "Density of States" as its image title.
 */
package jalvazo.app.project.viewer.result.tb3.image;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.tb3.TB3Project;

/**
 * Opens the density of states image of a TB3 result.
 */
public class TB3FXDOSButton extends TB3FXImageButton {

    /**
     * Public so the explorer can test for the file before making the button.
     */
    public static final String IMAGE_NAME = "dos.png";

    public TB3FXDOSButton(NLFXProjectController projectController, TB3Project project) {
        super(projectController, project, "DOS", IMAGE_NAME);
    }

    @Override
    protected String getImageTitle() {
        return "Density of States";
    }
}
