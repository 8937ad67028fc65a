package jalvazo.app.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

class NLFXProjectControllerTest {

    @TempDir
    File directory;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started by another test
        }
    }

    /**
     * '\u2190' is disabled in NORMAL; in a deeper mode it asks the backing handler, stays when it
     * says false, and otherwise goes back one mode, showing that mode's viewer again.
     */
    @Test
    void viewerButtonGoesBackOneMode() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        File file = new File(this.directory, "h.cif");
        AtomsWriter.writeCell(cell, file);
        Project project = Project.openFile(file);

        CompletableFuture<Void> future = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                NLFXProjectController controller = new NLFXProjectController(null, project);
                FXMLLoader loader = new FXMLLoader(NLFXProjectController.class.getResource("NLFXProject.fxml"));
                loader.setController(controller);
                loader.load();
                assertFalse(controller.pushViewerButton());

                controller.setAppMode(AppMode.MODELER);
                controller.setAppMode(AppMode.MODELER.getNet());
                controller.setViewerPane(new Label("ext"));
                List<AppMode> backings = new ArrayList<AppMode>();
                boolean[] answer = { false };
                controller.setOnAppModeBacking(appMode -> backings.add(appMode) && answer[0]);

                assertTrue(controller.pushViewerButton());
                assertEquals(AppMode.MODELER.getNet(), controller.getAppMode());
                answer[0] = true;
                assertTrue(controller.pushViewerButton());
                assertEquals(AppMode.MODELER, controller.getAppMode());
                assertEquals(List.of(AppMode.MODELER.getNet(), AppMode.MODELER.getNet()), backings);
                StackPane viewerPane = (StackPane) controller.getProjectPane().getCenter();
                assertEquals(List.of(controller.getAtomsViewer()), viewerPane.getChildren());

                assertTrue(controller.pushViewerButton());
                assertEquals(AppMode.NORMAL, controller.getAppMode());
                assertFalse(controller.pushViewerButton());
                controller.detach();
                future.complete(null);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        future.get(30, TimeUnit.SECONDS);
    }
}
