/*
 * Band button: passes the text "Band" and the image name band.png to the image button base, and
 * returns "Band Structure" as its image title.
 */
package jalvazo.app.project.viewer.result.tb3.image;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.tb3.TB3Project;

/**
 * Opens the band structure image of a TB3 result.
 */
public class TB3FXBandButton extends TB3FXImageButton {

    /**
     * Public so the explorer can test for the file before making the button.
     */
    public static final String IMAGE_NAME = "band.png";

    public TB3FXBandButton(NLFXProjectController projectController, TB3Project project) {
        super(projectController, project, "Band", IMAGE_NAME);
    }

    @Override
    protected String getImageTitle() {
        return "Band Structure";
    }
}
