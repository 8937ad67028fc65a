/*
 * Drives the result actions for TB3 and SLHMC projects on the JavaFX thread and checks what they
 * put in the project view. openProject writes a one-atom project, switches its mode, creates a
 * result folder with image files and reopens it. showResult then fills the centre stack and the
 * right-hand file tree. getStacked and listFiles read those two areas back. Dialogs opened by a
 * test are closed after each one so they do not leak into the next.
 */
package jalvazo.app.project.viewer.result;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.FXTestSupport;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultFileTree;
import jalvazo.app.project.viewer.result.slhmc.HMCFXResultExplorer;
import jalvazo.app.project.viewer.result.slhmc.HMCResultAction;
import jalvazo.app.project.viewer.result.tb3.TB3FXResultExplorer;
import jalvazo.app.project.viewer.result.tb3.TB3ResultAction;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.project.tb3.TB3Project;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

class ResultActionTest {

    /**
     * Fresh per test, so each project and its result files start empty.
     */
    @TempDir
    File directory;

    @AfterEach
    void closeDialogs() {
        FXTestSupport.closeDialogs();
    }

    /**
     * A TB3 folder holding band.png (no dos.png) and a log shows, one mode deeper, one button over
     * the viewer and both files beside it; the button opens the band image's dialog.
     */
    @Test
    void showsTB3Images() throws Exception {
        // Only band.png and tb3.log are written, so the explorer has data for one image only.
        TB3Project project = (TB3Project) this.openProject(ProjectMode.TB3, "tb3", "band.png", "tb3.log");
        onFX(() -> {
            NLFXProjectController controller = FXTestSupport.openProject(project);
            new TB3ResultAction(project, controller).showResult();
            assertEquals(AppMode.MODELER, controller.getAppMode());
            assertEquals(List.of("band.png", "tb3.log"), this.listFiles(controller));
            TB3FXResultExplorer explorer = (TB3FXResultExplorer) this.getStacked(controller);
            // Only one button exists, since no dos.png is present; lookupAll confirms that lookup
            // found the sole one.
            Button button = (Button) explorer.lookup(".button");
            assertEquals(List.of(button), List.copyOf(explorer.lookupAll(".button")));
            assertEquals("Band", button.getText());
            // A primary-button press is fired directly at the button, with no real input device
            // involved.
            Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });

        // The dialog is searched for in a separate onFX call after a one-second wait, which gives
        // it time to appear.
        Thread.sleep(1000L);
        onFX(() -> {
            // get() throws if no open window holds a dialog pane, which fails the test.
            Window window = Window.getWindows().stream().filter(w -> w.getScene().lookup(".dialog-pane") != null).findFirst().get();
            DialogPane dialogPane = (DialogPane) window.getScene().lookup(".dialog-pane");
            assertEquals("Band Structure", dialogPane.getHeaderText());
            assertInstanceOf(ImageView.class, dialogPane.getContent());
            // Hiding the dialog here keeps it out of later tests.
            window.hide();
            return null;
        });
    }

    /**
     * An SLHMC folder shows its explorer and file tree; without its result folder there is no tree.
     */
    @Test
    void showsSLHMCFiles() throws Exception {
        // The second project has only an "other" folder, so it has no SLHMC result folder.
        HMCProject project = (HMCProject) this.openProject(ProjectMode.SLHMC, "slhmc", "energy.dat");
        HMCProject empty = (HMCProject) this.openProject(ProjectMode.SLHMC, "other");
        onFX(() -> {
            NLFXProjectController controller = FXTestSupport.openProject(project);
            new HMCResultAction(project, controller).showResult();
            assertInstanceOf(HMCFXResultExplorer.class, this.getStacked(controller));
            assertEquals(List.of("energy.dat"), this.listFiles(controller));

            // The same controller variable is reused for a second, separate project view.
            controller = FXTestSupport.openProject(empty);
            new HMCResultAction(empty, controller).showResult();
            // With no result folder, the right pane holds a plain Group rather than a file tree.
            assertInstanceOf(Group.class, controller.getProjectPane().getRight());
            return null;
        });
    }

    /**
     * Writes a one-H-atom cell as h.cif, opens it, sets the mode and adds the result folder. It
     * then reopens the project from its directory; the callers' casts to TB3Project or HMCProject
     * depend on that reopened project carrying the mode.
     */
    private Project openProject(ProjectMode mode, String resultName, String... fileNames) throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        File file = new File(this.directory, "h.cif");
        AtomsWriter.writeCell(cell, file);
        Project project = Project.openFile(file);
        project.setMode(mode);

        File resultDirectory = new File(project.getDirectory(), resultName);
        resultDirectory.mkdirs();
        for (String fileName : fileNames) {
            // Every file, whatever its name, is written as a small 4×4 PNG; only the file names
            // matter to the tree, while band.png must hold a readable image.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(resultDirectory, fileName));
        }

        return Project.openFile(project.getDirectory());
    }

    private Node getStacked(NLFXProjectController controller) {
        // Child 1 is the node stacked over child 0 of the centre StackPane; this assumes the stack
        // has at least two children.
        return ((StackPane) controller.getProjectPane().getCenter()).getChildren().get(1);
    }

    private List<String> listFiles(NLFXProjectController controller) {
        NLFXResultFileTree fileTree = (NLFXResultFileTree) controller.getProjectPane().getRight();
        // Only the root's direct children are listed, in tree order.
        return fileTree.getRoot().getChildren().stream().map(item -> item.getValue().getName()).collect(Collectors.toList());
    }
}
