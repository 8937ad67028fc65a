/*
 * Builds a dialog that loads one image from a TB3 project's result folder and shows it scaled down
 * to at most 800 pixels wide, or shows a label with the missing path when the file is absent or
 * cannot be read. The project name becomes the window title and the trimmed image name the header,
 * which setImageTitle can replace after construction.
 */
package jalvazo.app.project.viewer.result.image;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.tb3.TB3Project;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows an image of the project's result folder; the image's name is the header until
 * setImageTitle.
 */
public class NLFXImageDialog extends Dialog<ButtonType> {

    /**
     * Widest width the image is drawn at; narrower images keep their own width.
     */
    private static final double MAX_WIDTH = 800.0;

    public NLFXImageDialog(TB3Project project, NLFXProjectController projectController, String imageName) {
        super();

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        // Trimming before the check makes a blank name fail like a null one.
        imageName = imageName == null ? null : imageName.trim();
        if (imageName == null || imageName.isEmpty()) {
            throw new IllegalArgumentException("imageName is empty.");
        }

        File file = new File(project.getResultDirectory(), imageName);
        // A missing file or a directory gives no image, so the label branch below is taken.
        Image image = file.isFile() ? new Image(file.toURI().toString()) : null;

        Node content;
        // isError is true when the file exists but cannot be decoded as an image, which also leads
        // to the label.
        if (image != null && !image.isError()) {
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            // With the ratio kept, a 1600x1200 image is fitted to 800x600, while a 400x300 one
            // stays 400x300.
            imageView.setFitWidth(Math.min(image.getWidth(), MAX_WIDTH));
            content = imageView;
        } else {
            content = new Label("No image: " + file.getPath());
        }

        this.setTitle(project.getName());
        this.setHeaderText(imageName);
        this.setResizable(true);
        this.getDialogPane().setContent(content);
        this.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        NLFXMain.initializeStyleSheets(this);
        NLFXMain.initializeDialogOwner(this);
    }

    public void setImageTitle(String title) {
        this.setHeaderText(title);
    }
}
