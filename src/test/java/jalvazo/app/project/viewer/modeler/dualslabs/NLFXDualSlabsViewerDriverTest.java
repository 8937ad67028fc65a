package jalvazo.app.project.viewer.modeler.dualslabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.interfacemodel.NLFXInterfaceEditorDriverTest;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

class NLFXDualSlabsViewerDriverTest {

    @TempDir
    File directory;

    NLFXProjectController projectController;

    NLFXDualSlabsViewerController controller;

    /** Answers YES to the question shown next ("Finish the slab model ?"). */
    static void answerYes() {
        Platform.runLater(() -> {
            for (Window window : new ArrayList<Window>(Window.getWindows())) {
                Node pane = window.getScene() == null ? null : window.getScene().getRoot().lookup(".dialog-pane");
                Node yesButton = pane instanceof DialogPane ? ((DialogPane) pane).lookupButton(ButtonType.YES) : null;
                if (yesButton instanceof Button) {
                    ((Button) yesButton).fire();
                    return;
                }
            }
        });
    }

    /**
     * From a crystal the viewer shows it on the left, the right maker empty; with a model on the
     * right too, a slab built on each side (the slab editor one mode deeper) enables build.
     */
    @Test
    void slabsOnBothSidesEnableBuild() throws Exception {
        Cell crystal = new Cell(Matrix3D.unit(4.0));
        crystal.addAtom("Na", 0.0, 0.0, 0.0);
        File file = new File(this.directory, "na.cif");
        AtomsWriter.writeCell(crystal, file);
        Project project = Project.openFile(file);

        NLFXInterfaceEditorDriverTest.onFX(() -> {
            this.projectController = NLFXInterfaceEditorDriverTest.loadProject(project);
            this.projectController.setAppMode(AppMode.MODELER);

            new DualSlabsAction(crystal, this.projectController).showDualSlabs();
            this.controller = (NLFXDualSlabsViewerController) this.projectController.getViewerController(AppMode.MODELER_EXT);
            NLFXDualSlabsViewerDriver driver = this.controller.getDriver();
            assertEquals(1, this.controller.getLeftSlabMaker().getCell().numAtoms());
            assertTrue(driver.isAvailableLeftSlabMode());
            assertFalse(driver.isAvailableRightSlabMode());

            assertTrue(driver.setRightSlabMode(crystal));
            assertTrue(driver.isAvailableRightSlabMode());
            assertTrue(this.controller.buildButton.isDisable());

            assertTrue(driver.startLeftSlabMode(0, 0, 1));
            assertEquals(AppMode.MODELER_EXT2, this.projectController.getAppMode());
            answerYes();
            assertTrue(this.projectController.pushViewerButton());
            assertTrue(driver.startRightSlabMode(1, 1, 0));
            answerYes();
            assertTrue(this.projectController.pushViewerButton());
        });

        NLFXInterfaceEditorDriverTest.onFX(() -> {
            assertEquals(AppMode.MODELER_EXT, this.projectController.getAppMode());
            assertTrue(this.controller.getLeftSlabMaker().isSlabEnabled());
            assertTrue(this.controller.getRightSlabMaker().isSlabEnabled());
            assertTrue(this.controller.getLeftSlabMaker().getCell().numAtoms() > 1);
            assertFalse(this.controller.buildButton.isDisable());
            for (Window window : new ArrayList<>(Window.getWindows())) {
                window.hide();
            }
        });
    }
}
