/*
 * Runs the modeler editor driver's cell, lattice, crystal and slab operations on an 8-atom
 * rock-salt project and checks atom counts and lattice values after each step. withModeler opens
 * the project, switches to MODELER, takes the driver from the editor controller and runs the body
 * on the FX thread. Each step works on the cell left by the step before, so the order of the steps
 * matters.
 */
package jalvazo.app.project.editor.modeler;

import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jalvazo.FXTestSupport;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.slabvacuum.NLFXSlabVacuumDialog;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;

class NLFXModelerEditorDriverTest {

    private static final double A = 5.64;

    /**
     * Set by withModeler so a body can check the project after reflectModel.
     */
    private Project project;

    /**
     * Lets a body lambda throw checked exceptions.
     */
    private interface Body {
        void run(NLFXModelerEditorDriver driver) throws Exception;
    }

    @AfterEach
    void closeDialogs() {
        FXTestSupport.closeDialogs();
    }

    /**
     * Runs the body on the modeler of a rock-salt project (8 atoms), on the FX thread.
     */
    private void withModeler(Body body) throws Exception {
        Cell cell = new Cell(Matrix3D.unit(A));
        for (double[] f : new double[][] { { 0, 0, 0 }, { 0, .5, .5 }, { .5, 0, .5 }, { .5, .5, 0 } }) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            cell.addAtom("Cl", (f[0] + .5) % 1, f[1], f[2]);
        }
        NLFXProjectController controller = openProject(cell);
        this.project = controller.getProject();

        onFX(() -> {
            controller.showModeler();
            assertEquals(AppMode.MODELER, controller.getAppMode());
            NLFXModelerEditorDriver driver = ((NLFXModelerEditorController) controller.getEditorController(AppMode.MODELER)).getDriver();
            // The driver must work on the viewer the project shows, or its edits would not reach
            // the model checked here.
            assertEquals(driver.getAtomsViewer(), controller.getAtomsViewer());
            body.run(driver);
            return null;
        });
    }

    @Test
    void cellAndLatticeOperationsWithUndo() throws Exception {
        this.withModeler(driver -> {
            Cell cell = driver.getCell();
            assertTrue(driver.runSuperCell(2, 2, 1));
            // 2 × 2 × 1 copies of 8 atoms give 32, and a doubles to 11.28.
            assertEquals(32, cell.numAtoms());
            assertEquals(2 * A, cell.getA(), 1e-9);
            assertTrue(driver.undoModel());
            assertEquals(8, cell.numAtoms());
            // A redo followed by an undo leaves the 8-atom cell again.
            assertTrue(driver.redoModel() && driver.undoModel());

            assertTrue(driver.runTranslationOfCell(0.25, 0.0, 0.0));
            // Atom 0 is the Na at the origin, so a shift of 0.25 along a puts it at 0.25 × 5.64 =
            // 1.41.
            assertEquals(0.25 * A, cell.listAtoms()[0].getX(), 1e-9);
            assertTrue(driver.runAxisInversion(0));
            assertEquals(-A, cell.copyLattice()[0][0], 1e-9);
            // After axes 2 and 0 are swapped, initializeModel is expected to bring the first
            // lattice component back to +A.
            assertTrue(driver.runAxisSwapping(2, 0) && driver.initializeModel());
            assertEquals(A, cell.copyLattice()[0][0], 1e-9);

            // The rows (1,1,0), (−1,1,0) and (0,0,1) have determinant 2, which gives 16 atoms and
            // a = √2 × 5.64 ≈ 7.98.
            assertTrue(driver.setSuperLattice(new int[][] { { 1, 1, 0 }, { -1, 1, 0 }, { 0, 0, 1 } }) && driver.runSuperLattice());
            assertEquals(16, cell.numAtoms());
            double x = cell.listAtoms()[1].getX();
            // Null entries keep their values, so only c becomes 12; with false, atom 1 keeps its
            // Cartesian x.
            assertTrue(driver.runLatticeVectors(new Double[][] { { null }, { null }, { null, null, 12.0 } }, false));
            assertEquals(12.0, cell.getC(), 1e-9);
            assertEquals(A * Math.sqrt(2.0), cell.getA(), 1e-9);
            assertEquals(x, cell.listAtoms()[1].getX(), 1e-9);
        });
    }

    @Test
    void crystalOperations() throws Exception {
        this.withModeler(driver -> {
            Cell cell = driver.getCell();
            // Rock salt is face-centred, so its primitive cell holds 8 / 4 = 2 atoms; each later
            // conversion starts from the result of the one before.
            assertTrue(driver.runPrimitiveCell());
            assertEquals(2, cell.numAtoms());
            assertTrue(driver.runOrthorhombicCell());
            assertEquals(4, cell.numAtoms());
            assertEquals(90.0, cell.getGamma(), 1e-6);
            assertTrue(driver.runHexagonalCell());
            assertEquals(2, cell.numAtoms());
            assertEquals(120.0, cell.getGamma(), 1e-6);
            assertTrue(driver.runStandardCell());
            assertEquals(8, cell.numAtoms());
            // Symmetrising with tolerance 0.05 keeps the standard cell's 8 atoms and a = 5.64.
            assertTrue(driver.runSymmetricCell(0.05));
            assertEquals(8, cell.numAtoms());
            assertEquals(A, cell.getA(), 1e-6);
        });
    }

    @Test
    void slabOperationsAndReflect() throws Exception {
        this.withModeler(driver -> {
            Cell cell = driver.getCell();
            // a and b stay at A while c grows to 15, which leaves room along c before the slab
            // steps.
            assertTrue(driver.runLatticeVectors(new Double[][] { { A }, { null, A }, { null, null, 15.0 } }, false));
            assertTrue(driver.runPrimitiveSlab());
            assertEquals(4, cell.numAtoms());
            // The surface primitive cell halves the area: 4 atoms and a = 5.64 / √2 ≈ 3.99.
            assertEquals(A / Math.sqrt(2.0), cell.getA(), 1e-6);
            assertTrue(driver.runUpsideDownSlab());
            assertEquals(15.0, cell.getC(), 1e-9);

            NLFXSlabVacuumDialog dialog = driver.showSlabVacuumDialog();
            assertTrue(driver.setSlabVacuum(dialog, 5.0, 30.0));
            // The atoms span z = 0 to 0.5 × 5.64 = 2.82, so c = 2.82 + 5 + 30 = 37.82.
            assertEquals(0.5 * A + 35.0, cell.getC(), 1e-6);
            dialog.hide();

            assertTrue(driver.reflectModel());
            assertEquals(4, this.project.getCell().numAtoms());
            // Reopening the project folder shows that the 4-atom cell was also written to disk.
            assertEquals(4, Project.openFile(this.project.getDirectory()).getCell().numAtoms());
        });
    }
}
