/*
 * Drives the Packmol editor on an empty 10 A cube. pack lists one water molecule by density or by
 * count and starts packing, and the caller waits on a CompletableFuture that the driver's callback
 * completes with the PackedResult. A density run fills the cube, and its atoms are checked for
 * spacing under periodic images and for lying inside the cell. A count run is stopped at once and
 * must leave the modeler's cell as it was.
 */
package jalvazo.app.project.editor.modeler.packmol;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler;
import jalvazo.app.project.viewer.modeler.packmol.PackmolModeler.PackedResult;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class NLFXPackmolEditorDriverTest {

    /**
     * Lists water (a density, or a count to be stopped) and packs it; the result when it ends.
     */
    static PackedResult pack(NLFXPackmolEditorController controller, Cell water, Number amount) throws Exception {
        NLFXPackmolEditorDriver driver = controller.getDriver();
        CompletableFuture<PackedResult> future = new CompletableFuture<PackedResult>();
        onFX(() -> {
            assertTrue(driver.clearMolecules());
            // An Integer amount picks the count overload of addMolecule and a stop right after the
            // start; any other Number is passed as a density through doubleValue.
            boolean stopping = amount instanceof Integer;
            assertTrue(stopping ? driver.addMolecule(water, "H2O", amount.intValue())
                    : driver.addMolecule(water, "H2O", amount.doubleValue()));
            // The callback completes future, which is what pack waits on below.
            assertTrue(driver.packMolecules(result -> future.complete(result)));
            if (stopping) {
                // Fired in the same FX call that started packing, before that call returns.
                controller.stopButton.fire();
            }
            return null;
        });
        // Waited for on the calling thread, outside onFX; fails after 120 seconds.
        return future.get(120, TimeUnit.SECONDS);
    }

    /**
     * Water at 1.0 g/cm3 fills a 10 A cube with 33 molecules, inside the cell and 2 A apart also
     * across its faces; packing 400 more, stopped at once, reports stopped and adds nothing.
     */
    @Test
    void packsWaterAndStops() throws Exception {
        // One water molecule in Cartesian A: O at the origin and H at x = ±0.757, y = 0.586, so
        // each O-H is 0.957 A.
        Cell water = new Cell(Matrix3D.unit(10.0));
        water.addAtom(new Atom("O", 0.0, 0.0, 0.0));
        water.addAtom(new Atom("H", 0.757, 0.586, 0.0));
        water.addAtom(new Atom("H", -0.757, 0.586, 0.0));
        // The modeler's cell is an empty cube of the same 10 A size.
        PackmolModeler modeler = new PackmolModeler(new Cell(Matrix3D.unit(10.0)));
        NLFXPackmolEditorController controller = onFX(() -> new NLFXPackmolEditor(null, modeler).getController());

        PackedResult result = pack(controller, water, 1.0);
        assertTrue(result.isSucceeded());
        Atom[] atoms = modeler.getCell().listAtoms();
        // 33 molecules of three atoms each make 99 atoms.
        assertEquals(99, atoms.length);
        for (int i = 0; i < atoms.length; i++) {
            double[] position = atoms[i].getPosition();
            // j starts at the first atom of the next molecule, so atoms of one molecule are never
            // compared: for i = 4, in molecule 1, j starts at 6.
            for (int j = (i / 3 + 1) * 3; j < atoms.length; j++) {
                double d2 = 0.0;
                for (int k = 0; k < 3; k++) {
                    double d = position[k] - atoms[j].getPosition()[k];
                    // Minimum image on the 10 A cube: a difference of 9.5 becomes 9.5 - 10 *
                    // rint(0.95) = -0.5, so pairs are also measured across faces.
                    d -= 10.0 * Math.rint(d / 10.0);
                    d2 += d * d;
                }
                // 1.95 leaves a small margin below the 2 A spacing.
                assertTrue(Math.sqrt(d2) > 1.95);
            }
            for (double x : position) {
                // Every coordinate must lie strictly inside the open interval (0, 10).
                assertTrue(x > 0.0 && x < 10.0);
            }
        }

        // 400 is an Integer, so it goes by count and is stopped at once.
        result = pack(controller, water, 400);
        assertTrue(result.isStopped());
        assertFalse(result.isSucceeded());
        // The stopped run adds nothing: the 99 atoms of the first run remain.
        assertEquals(99, modeler.getCell().numAtoms());
    }
}
