/*
 * Runs the interface editor from a project opened on a two-layer Na slab: an InterfaceAction gets
 * a lower Na slab and an upper Cl slab and is shown, and the editor's driver is then read from the
 * project controller at MODELER_EXT2. The steps go in order: strain limit, lattice adjustment,
 * surface matching, finish. Matching runs on the FX thread while a pool thread waits for it to
 * end. The finished interface goes into root, a copy of the project cell, which is checked after
 * the editor closes.
 */
package jalvazo.app.project.editor.modeler.interfacemodel;

import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.interfacemodel.InterfaceAction;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

class NLFXInterfaceEditorDriverTest {

    /**
     * A field because it is set inside one onFX lambda and read in later lambdas and on a pool
     * thread, which a captured local variable could not allow.
     */
    NLFXInterfaceEditorDriver driver;

    /** A square slab of two layers a apart. */
    static Cell slab(String name, double a) throws Exception {
        // Square cell a by a in the plane, with c fixed at 20 A.
        Cell cell = new Cell(new double[][] { { a, 0, 0 }, { 0, a, 0 }, { 0, 0, 20 } });
        cell.addAtom(name, 0.0, 0.0, 0.25);
        // The second layer sits a/20 higher in fractional z, which is a in Cartesian z: for a =
        // 4.0 the layers are at z 5.0 and 9.0.
        cell.addAtom(name, 0.0, 0.0, 0.25 + a / 20);
        return cell;
    }

    /**
     * Slabs of 4.0 and 4.1 A match within 5 % (not 1 %) on one cell each; the matching puts Cl over
     * the hollow site; '\u2191' gives the modeler (two modes up) both slabs, Cl above Na, and the
     * vacuum.
     */
    @Test
    void matchesAndFinishesIntoModeler() throws Exception {
        NLFXProjectController projectController = openProject(slab("Na", 4.0));
        // The interface is written into this copy, which the final checks read.
        Cell root = projectController.getProject().getCell().copyCell();

        onFX(() -> {
            // The modes are stepped to MODELER_EXT first; after showModeler the interface editor
            // is found one mode further, at MODELER_EXT2.
            projectController.setAppMode(AppMode.MODELER);
            projectController.setAppMode(AppMode.MODELER_EXT);

            InterfaceAction action = new InterfaceAction(root, projectController);
            action.setLowerCell(slab("Na", 4.0));
            action.setUpperCell(slab("Cl", 4.1));
            action.showModeler();
            this.driver = ((NLFXInterfaceEditorController) projectController.getEditorController(AppMode.MODELER_EXT2)).getDriver();

            // The lattices differ by 4.1 / 4.0 = 2.5 %, above 1 %, so adjustment fails after the 1
            // % limit and succeeds once the limit is 5 %.
            assertTrue(this.driver.runAcceptableStrain(0.01));
            assertFalse(this.driver.runAdjustingLattices());
            assertTrue(this.driver.runAcceptableStrain(0.05));
            assertTrue(this.driver.runAdjustingLattices());
            // After adjusting, the cell keeps the lower slab's 4.0 A for a.
            assertEquals(4.0, this.driver.getCell().getA(), 1.0e-9);
            return null;
        });

        // The wait is started on a pool thread first, so it is already waiting when
        // runSurfaceMatching is called on the FX thread; get fails after 60 seconds if it never
        // returns.
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> this.driver.waitSurfaceMatching());
        assertTrue(onFX(() -> this.driver.runSurfaceMatching()));
        assertTrue(waiting.get(60, TimeUnit.SECONDS));

        onFX(() -> {
            // Finishing fills root and takes the project back to MODELER.
            assertTrue(this.driver.finishInterfaceModel());
            assertEquals(AppMode.MODELER, projectController.getAppMode());
            return null;
        });

        Atom[] atoms = root.listAtoms();
        assertEquals(4, atoms.length);
        // Index 1 is an Na and index 2 a Cl sitting above it in z.
        assertEquals("Na", atoms[1].getName());
        assertEquals("Cl", atoms[2].getName());
        assertTrue(atoms[2].getZ() > atoms[1].getZ());
        // The Cl sits at x = y = 2.0, half the 4.0 A cell each way, the hollow between four Na of
        // the square layer.
        assertEquals(2.0, atoms[2].getX(), 1.0e-9);
        assertEquals(2.0, atoms[2].getY(), 1.0e-9);
        // c less the z span from atoms[0] to atoms[3] must leave 10 A of vacuum.
        assertEquals(10.0, root.getC() - (atoms[3].getZ() - atoms[0].getZ()), 1.0e-9);
    }
}
