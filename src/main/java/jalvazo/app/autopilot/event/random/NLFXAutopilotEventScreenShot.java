/*
 * Adds the script function "nanolabo_screen_shot" to the autopilot parser. The function builds an
 * event that holds the trimmed file path taken from its first argument. The event contributes one
 * operation, which shows the project, takes the AtomsViewer from the project controller, checks
 * the path and writes a PNG snapshot. The operation's result is true only when the file was
 * written; a bad path or a failed write shows an error alert, and a missing viewer just returns
 * false.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.control.Alert;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Event that saves an image (PNG) of the project's viewer to the file the script names.
 */
public final class NLFXAutopilotEventScreenShot extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_screen_shot";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            // A call with no arguments produces no event.
            if (params == null || params.length < 1) {
                return null;
            }

            String filePath = parser.parseString(params[0]);
            // The path may be null or empty here. It is only checked when the operation runs.
            filePath = filePath == null ? null : filePath.trim();

            return new NLFXAutopilotEventScreenShot(filePath);
        });
    }

    private String filePath;

    private NLFXAutopilotEventScreenShot(String filePath) {
        super();
        this.filePath = filePath;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder("[Autopilot] " + FUNCTION_NAME)
                .append(" ").append(this.filePath == null ? "NULL" : this.filePath)
                .toString());

        if (!this.showProject(projectController)) {
            return false;
        }

        AtomsViewer atomsViewer = null;

        AtomsViewerInterface atomsViewerInterface = projectController.getAtomsViewer();
        // A viewer of another AtomsViewerInterface type cannot be captured, so the operation fails
        // without showing an alert.
        if (atomsViewerInterface != null && atomsViewerInterface instanceof AtomsViewer) {
            atomsViewer = (AtomsViewer) atomsViewerInterface;
        }

        if (atomsViewer == null) {
            return false;
        }

        File file = null;
        File directory = null;

        boolean validFile = false;

        // As with export, the directory counts only when it is absolute and exists. A name
        // without ".png" (in any case) gets it appended, so "shot" becomes "shot.png".
        if (this.filePath != null && !this.filePath.isEmpty()) {
            file = new File(this.filePath);
            if (!file.getName().toLowerCase().endsWith(".png")) {
                file = new File(file.getPath() + ".png");
            }

            directory = file.getParentFile();

            validFile = false;
            try {
                // A relative name such as "shot" has no parent folder, so it is never valid:
                // "/tmp/shot" becomes a valid "/tmp/shot.png", while "shot" ends in the alert.
                if (directory != null && directory.isAbsolute() && directory.isDirectory()) {
                    validFile = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                validFile = false;
            }
        }

        boolean successImage = false;
        if (validFile) {
            try {
                successImage = this.writeImage(atomsViewer, file);
            } catch (IOException e) {
                e.printStackTrace();
                successImage = false;
            }
        }

        if (!successImage) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Cannot save the screen shot of the viewer.");
            // show() does not block, so the failure is returned while the alert is still open.
            alert.show();

            return false;
        }

        return true;
    }

    /**
     * The snapshot is taken on the FX thread, where the batch runs its operations.
     */
    private boolean writeImage(AtomsViewer atomsViewer, File file) throws IOException {
        WritableImage image = atomsViewer.snapshot(null, null);
        int width = image == null ? 0 : (int) image.getWidth();
        int height = image == null ? 0 : (int) image.getHeight();
        if (width < 1 || height < 1) {
            return false;
        }

        int[] pixels = new int[width * height];
        // Pixels are copied row by row as ARGB ints, with a row stride equal to the width, so the
        // BufferedImage has the same layout and transparency.
        image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        bufferedImage.setRGB(0, 0, width, height, pixels, 0, width);

        // ImageIO.write returns false when no PNG writer is found, and the final check also
        // requires that the file now exists.
        return ImageIO.write(bufferedImage, "png", file) && file.isFile();
    }

    /**
     * Label for this event wherever the event is shown as text.
     */
    public String toString() {
        return "Save Screen Shot of Viewer.";
    }
}
