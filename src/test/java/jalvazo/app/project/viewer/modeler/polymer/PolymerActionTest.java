package jalvazo.app.project.viewer.modeler.polymer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.project.Project;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

class PolymerActionTest {

    static final String ETHYLENE = "6\nethylene\nC -0.6695 0.0 0.0\nC 0.6695 0.0 0.0\nH -1.2321 0.9289 0.0\n"
            + "H -1.2321 -0.9289 0.0\nH 1.2321 0.9289 0.0\nH 1.2321 -0.9289 0.0\n";

    @TempDir
    File directory;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException e) {
            // already started by another test
        }
    }

    static <T> T onFX(Callable<T> task) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Ethylene in the modeler: polymerButton's action opens the polymer viewer with the molecule
     * as monomer, ENTER in the viewer builds 10 repeats along x, and '\u2190' (YES) reflects the
     * chain into the modeler's cell.
     */
    @Test
    void buildsPolyethyleneAndReflectsIt() throws Exception {
        File file = new File(this.directory, "ethylene.xyz");
        Files.writeString(file.toPath(), ETHYLENE);
        Project project = Project.openFile(file);
        Cell cell = project.getCell().copyCell();

        NLFXProjectController projectController = onFX(() -> {
            NLFXProjectController controller = new NLFXProjectController(null, project);
            FXMLLoader loader = new FXMLLoader(NLFXProjectController.class.getResource("NLFXProject.fxml"));
            loader.setController(controller);
            new Scene(loader.load());
            controller.setAppMode(AppMode.MODELER);
            new PolymerAction(cell, controller).showModeler();
            controller.getProjectPane().applyCss();
            return controller;
        });

        onFX(() -> {
            assertEquals(AppMode.MODELER.getNet(), projectController.getAppMode());
            NLFXPolymerViewerController viewerController = (NLFXPolymerViewerController) projectController
                    .getViewerController(AppMode.MODELER.getNet());
            assertNotNull(viewerController.getDriver());

            SplitPane splitPane = (SplitPane) ((StackPane) projectController.getProjectPane().getCenter()).getChildren().get(0);
            BorderPane sequencerPane = (BorderPane) splitPane.getItems().get(1);
            assertEquals(1, ((ListView<?>) sequencerPane.lookup("#monomerList")).getItems().size());
            AtomsViewer atomsViewer = (AtomsViewer) ((BorderPane) splitPane.lookup("#atomsViewerPane")).getCenter();
            assertEquals(6, atomsViewer.getCell().numAtoms());

            ((TextField) sequencerPane.lookup("#repeatField")).setText("10");
            atomsViewer.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            assertEquals(60, atomsViewer.getCell().numAtoms());
            assertEquals(10 * (2 * 1.2321 + PolymerModeler.BOND_LENGTH), atomsViewer.getCell().getA(), 1e-6);

            Platform.runLater(() -> {
                for (Window window : new ArrayList<Window>(Window.getWindows())) {
                    if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                        ((Button) ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.YES)).fire();
                    }
                }
            });
            assertTrue(projectController.pushViewerButton());
            assertEquals(AppMode.MODELER, projectController.getAppMode());
            assertEquals(60, cell.numAtoms());
            projectController.detach();
            return null;
        });
    }
}
