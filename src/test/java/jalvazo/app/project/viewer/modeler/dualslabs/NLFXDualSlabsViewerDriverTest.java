/*
 * Drives the dual-slabs viewer for a one-atom Na crystal, moving through the app modes by slab and
 * interface starts and by pushViewerButton presses. Each push follows answer(ButtonType.YES), the
 * reply to its confirmation, and FXTestSupport.closeDialogs runs after each test. The first test
 * checks that build stays disabled until both slab makers hold a slab; the second builds an
 * interface from two slabs and backs out level by level, checking that the project's cell ends
 * with the interface's atom count. Checks after the pushes are made in a new onFX call.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import static jalvazo.FXTestSupport.answer;
import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jalvazo.FXTestSupport;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorController;
import jalvazo.app.project.editor.modeler.interfacemodel.NLFXInterfaceEditorController;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import javafx.scene.control.ButtonType;

class NLFXDualSlabsViewerDriverTest {

    /**
     * A field so the controller found in the first onFX block can be read in the second.
     */
    NLFXDualSlabsViewerController controller;

    /**
     * Runs after each test, also when it fails.
     */
    @AfterEach
    void closeDialogs() {
        FXTestSupport.closeDialogs();
    }

    /**
     * From a crystal the viewer shows it on the left, the right maker empty; with a model on the
     * right too, a slab built on each side (the slab editor one mode deeper) enables build.
     */
    @Test
    void slabsOnBothSidesEnableBuild() throws Exception {
        Cell crystal = new Cell(Matrix3D.unit(4.0));
        crystal.addAtom("Na", 0.0, 0.0, 0.0);
        NLFXProjectController projectController = openProject(crystal);

        onFX(() -> {
            projectController.setAppMode(AppMode.MODELER);

            new DualSlabsAction(crystal, projectController).showDualSlabs();
            this.controller = (NLFXDualSlabsViewerController) projectController.getViewerController(AppMode.MODELER_EXT);
            NLFXDualSlabsViewerDriver driver = this.controller.getDriver();
            // The left maker starts with the crystal's one atom.
            assertEquals(1, this.controller.getLeftSlabMaker().getCell().numAtoms());
            assertTrue(driver.isAvailableLeftSlabMode());
            // The right side offers no slab mode until a model is set on it.
            assertFalse(driver.isAvailableRightSlabMode());

            assertTrue(driver.setRightSlabMode(crystal));
            assertTrue(driver.isAvailableRightSlabMode());
            // Build stays disabled while neither side has a slab.
            assertTrue(this.controller.buildButton.isDisable());

            // Miller indices (0 0 1) on the left; starting a slab moves the project one mode
            // deeper, to MODELER_EXT2.
            assertTrue(driver.startLeftSlabMode(0, 0, 1));
            assertEquals(AppMode.MODELER_EXT2, projectController.getAppMode());
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            // The right slab is cut on (1 1 0), a different face from the left.
            assertTrue(driver.startRightSlabMode(1, 1, 0));
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            return null;
        });

        onFX(() -> {
            // After both pushes the project is back at MODELER_EXT, and the left cell holds more
            // atoms than the crystal's one.
            assertEquals(AppMode.MODELER_EXT, projectController.getAppMode());
            assertTrue(this.controller.getLeftSlabMaker().isSlabEnabled());
            assertTrue(this.controller.getRightSlabMaker().isSlabEnabled());
            assertTrue(this.controller.getLeftSlabMaker().getCell().numAtoms() > 1);
            assertFalse(this.controller.buildButton.isDisable());
            return null;
        });
    }

    /**
     * Finishing the interface with '\u2190' (YES) and then stopping the dual slabs (YES) keeps the
     * interface in the modeler, so the project gets it as with '\u2191'.
     */
    @Test
    void finishingByBackKeepsInterface() throws Exception {
        Cell crystal = new Cell(Matrix3D.unit(4.0));
        crystal.addAtom("Na", 0.0, 0.0, 0.0);
        NLFXProjectController projectController = openProject(crystal);
        // One-element array so the lambda can store the count for the check on the test thread.
        int[] numAtoms = new int[1];

        onFX(() -> {
            projectController.showModeler();
            // Started from the modeler editor's own driver instead of a DualSlabsAction; the
            // dual-slabs viewer is then read at MODELER_EXT.
            assertTrue(((NLFXModelerEditorController) projectController.getEditorController(AppMode.MODELER)).getDriver().startInterfaceModel());
            NLFXDualSlabsViewerDriver driver = ((NLFXDualSlabsViewerController) projectController.getViewerController(AppMode.MODELER_EXT)).getDriver();
            assertTrue(driver.setRightSlabMode(crystal));
            assertTrue(driver.startLeftSlabMode(0, 0, 1));
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            assertTrue(driver.startRightSlabMode(0, 0, 1));
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            return null;
        });

        onFX(() -> {
            assertTrue(((NLFXDualSlabsViewerController) projectController.getViewerController(AppMode.MODELER_EXT)).getDriver().startInterfaceMode());
            // The interface editor sits at MODELER_EXT2; its atom count is recorded before
            // leaving.
            numAtoms[0] = ((NLFXInterfaceEditorController) projectController.getEditorController(AppMode.MODELER_EXT2)).getModeler().getCell().numAtoms();
            // The first YES push finishes the interface, the second stops the dual slabs.
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            return null;
        });

        onFX(() -> {
            // Back at MODELER; the last YES push leaves the modeler and hands the project its
            // cell.
            assertEquals(AppMode.MODELER, projectController.getAppMode());
            answer(ButtonType.YES);
            assertTrue(projectController.pushViewerButton());
            return null;
        });

        assertTrue(numAtoms[0] > 2);
        // The project cell ends with exactly the interface's atom count, more than two.
        assertEquals(numAtoms[0], projectController.getProject().getCell().numAtoms());
    }
}
