/*
 * Checks the QE wave-function viewer end to end. The test writes qe.properties naming bands 1–4
 * and one tiny cube file per band, then opens the result view. It switches bands through the band
 * field and reads which isosurface colours appear in a snapshot. openViewer builds a new project
 * view each time, so the reopening check shows that the chosen band outlives the view. findColors
 * reduces a snapshot to two flags, one for each colour.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.FXTestSupport;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.qe.QEResultAction;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class QEFXWaveFunctionsViewerTest {

    @TempDir
    File directory;

    /**
     * A QE folder with bands 1-4 shows 'Wave Function'; the viewer starts on band 1 (a positive
     * point), band 3 (a negative point) is shown and kept for the next opening, band 5 is refused;
     * a folder without qe.properties has no button.
     */
    @Test
    void showsWaveFunctions() throws Exception {
        Project project = this.openProject();
        Project empty = this.openProject();
        // The band range comes only from this file; without it no 'Wave Function' button appears.
        Files.writeString(new File(project.getDirectory(), "qe.properties").toPath(), "wfc_band_min=1\nwfc_band_max=4\n");
        for (int band = 1; band <= 4; band++) {
            // One atom and a 3×3×3 grid take 27 values, so the first value is ±0.5 and 26 zeros
            // follow; only band 3 gets the negative value.
            String cube = "cube\nband\n 1 0 0 0\n-3 1 0 0\n-3 0 1 0\n-3 0 0 1\n 1 1 1.5 1.5 1.5\n"
                    + (band == 3 ? "-0.5" : "0.5") + " 0.0".repeat(26);
            Files.writeString(new File(project.getDirectory(), "wfc_" + band + ".cube").toPath(), cube);
        }

        onFX(() -> {
            assertNull(this.openViewer(empty));
            Parent root = this.openViewer(project);
            TextField bandField = (TextField) root.lookup("#bandField");
            assertEquals("1", bandField.getText());
            // "10" means the positive colour is present and the negative one absent.
            assertEquals("10", this.findColors(root));

            bandField.setText("3");
            // The typed band takes effect only when the field fires its action event.
            bandField.fireEvent(new ActionEvent());
            assertEquals("01", this.findColors(root));
            bandField.setText("5");
            bandField.fireEvent(new ActionEvent());
            // Band 5 lies outside 1–4, so the field falls back to the last accepted band, 3.
            assertEquals("3", bandField.getText());

            // A fresh view still opens on band 3, so the choice outlives the view that made it.
            root = this.openViewer(project);
            assertEquals("3", ((TextField) root.lookup("#bandField")).getText());
            assertEquals("01", this.findColors(root));
            return null;
        });
    }

    /**
     * One H atom in a 3 Å cube; the QE files are written into the project's directory afterwards.
     */
    private Project openProject() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        File file = new File(this.directory, "h.cif");
        AtomsWriter.writeCell(cell, file);
        return Project.openFile(file);
    }

    /**
     * Shows the results in a new project view and presses 'Wave Function'.
     * @return the view; null when there is no button
     */
    private Parent openViewer(Project project) throws Exception {
        NLFXProjectController controller = FXTestSupport.openProject(project);
        // The parent holds the whole project pane, so the snapshot and lookups cover everything
        // the view shows.
        Parent root = controller.getProjectPane().getParent();

        new QEResultAction(project, controller).showResult();
        // CSS is applied first so that control skins exist and the buttons inside them can be
        // found by lookup.
        root.applyCss();
        Button button = (Button) root.lookupAll(".button").stream()
                .filter(node -> "Wave Function".equals(((Button) node).getText())).findFirst().orElse(null);
        if (button == null) {
            return null;
        }

        Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
        // CSS and layout run again after the press, so the viewer is sized and present before the
        // snapshot.
        root.applyCss();
        root.layout();
        return root;
    }

    /**
     * @return "1" or "0" for whether the view shows the positive colour, then the negative one
     */
    private String findColors(Parent root) {
        Image image = root.snapshot(null, null);
        String found = "";
        // The first value is the same orange as the default positive colour #FF8C00 that
        // Volume3DRendererListTest expects; per this method's comment, the second is the negative
        // colour.
        for (int color : new int[] { 0xFFFF8C00, 0xFF1E90FF }) {
            boolean has = false;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // A colour counts only when a pixel matches its ARGB exactly; every pixel is
                    // scanned with no early exit.
                    has |= image.getPixelReader().getArgb(x, y) == color;
                }
            }
            found += has ? "1" : "0";
        }

        return found;
    }
}
