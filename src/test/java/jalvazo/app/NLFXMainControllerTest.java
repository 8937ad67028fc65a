/*
 * Loads the main window's FXML with a real controller and checks the menus, the project tabs and
 * the explorer tree. The whole body runs through FXThread, and getThrown must be null afterwards,
 * so an assertion that fails inside the body still fails the test.
 */
package jalvazo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FXTestSupport;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.com.fx.FXThread;
import jalvazo.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NLFXMainControllerTest {

    @TempDir
    File directory;

    @BeforeAll
    static void startToolkit() {
        // Starts the shared toolkit before any test, since the body is run on the FX thread.
        FXTestSupport.startToolkit();
    }

    /**
     * A CIF opens as one project tab, shown on the explorer; a non-model file gives no tab.
     */
    @Test
    void modelFileOpensAsTabOtherFileDoesNot() throws Exception {
        File cifFile = new File(this.directory, "nacl.cif");
        // Copied from the test resources so the project opens on a file inside the temporary
        // folder.
        Files.copy(NLFXMainControllerTest.class.getResourceAsStream("/jalvazo/atoms/reader/nacl.cif"), cifFile.toPath());
        File textFile = new File(this.directory, "notes.txt");
        Files.writeString(textFile.toPath(), "not a model");

        NLFXMainController controller = new NLFXMainController();
        FXThread<Void> thread = new FXThread<Void>(() -> {
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            loader.setController(controller);
            BorderPane root = loader.load();
            controller.setExplorer(new NLFXExplorer(controller));
            // Menu titles are compared in order, so adding or reordering a menu breaks this check.
            assertEquals(List.of("File", "Autopilot", "Help"), ((MenuBar) root.getTop()).getMenus().stream().map(menu -> menu.getText()).toList());
            TabPane tabPane = (TabPane) root.getCenter();

            Project project = controller.openProjectFile(cifFile);
            assertEquals(1, tabPane.getTabs().size());
            assertEquals(project, controller.getSelectedProject());
            // Showing a freshly opened copy of the same folder must return the first project and
            // add no tab.
            assertEquals(project, controller.showProject(Project.openFile(project.getDirectory()), false));
            assertEquals(1, tabPane.getTabs().size());

            @SuppressWarnings("unchecked")
            TreeItem<File> projectsItem = ((TreeView<File>) root.getLeft()).getRoot().getChildren().get(0);
            assertTrue(projectsItem.getChildren().stream().anyMatch(item -> item.getValue().equals(project.getDirectory().getAbsoluteFile())));

            // A plain text file yields null and leaves the tab count at one.
            assertNull(controller.openProjectFile(textFile));
            assertEquals(1, tabPane.getTabs().size());
            return null;
        });
        assertNull(thread.getThrown());
    }
}
