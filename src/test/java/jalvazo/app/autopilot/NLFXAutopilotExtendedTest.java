/*
 * Runs, through the Autopilot, the modeler functions that change composition or build slabs,
 * interfaces and packings, then checks atom counts, element counts and vacuum. slab builds a small
 * test layer, and vacuum measures the empty height along z. The last test switches semi-auto on
 * from the script and completes the manual step by hand.
 */
package jalvazo.app.autopilot;

import static jalvazo.app.autopilot.BatchEndingStatus.SUCCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import javafx.application.Platform;
import javafx.scene.control.ButtonType;

/**
 * The functions that go through an extended modeler, and the semi-auto switch.
 */
class NLFXAutopilotExtendedTest extends NLFXAutopilotTestBase {

    /** n x n squares (4 A) of a Na-Cl layer pair, Cl 2 A above Na, in c = 20. */
    static Cell slab(int n) throws Exception {
        // The cell is 4n x 4n x 20 and the positions are fractional, so z = 0.25 and 0.35 put Na
        // at 5 A and Cl at 7 A.
        Cell cell = new Cell(new double[][] { { 4 * n, 0, 0 }, { 0, 4 * n, 0 }, { 0, 0, 20 } });
        for (int i = 0; i < n * n; i++) {
            // i % n steps along a and i / n along b; with n = 2, i = 3 gives (0.5, 0.5).
            cell.addAtom("Na", (double) (i % n) / n, (double) (i / n) / n, 0.25);
            cell.addAtom("Cl", (double) (i % n) / n, (double) (i / n) / n, 0.35);
        }
        return cell;
    }

    /** The vacuum along z: c less the atoms' height range. */
    private double vacuum() throws Exception {
        double[] z = Arrays.stream(this.model().listAtoms()).mapToDouble(Atom::getZ).sorted().toArray();
        // For slab(1), c = 20 minus the 2 A between Na and Cl gives 18.
        return this.model().getC() - (z[z.length - 1] - z[0]);
    }

    @Test
    void elementSubstitution() throws Exception {
        this.open(rockSalt());
        // Half of the 4 Na become K, so the count stays at 8 atoms.
        assertEquals(8, this.runs("nanolabo_modeler_element_substitution(\"Na\", \"K\", 0.5)").numAtoms());
        assertEquals(2, this.count("K"));
    }

    @Test
    void latticeDefect() throws Exception {
        this.open(rockSalt());
        // Two of the four Cl are removed, leaving 6 atoms.
        assertEquals(6, this.runs("nanolabo_modeler_lattice_defect(\"Cl\", 0.1, 2)").numAtoms());
        assertEquals(2, this.count("Cl"));
    }

    @Test
    void slabModel() throws Exception {
        this.open(rockSalt());
        assertTrue(this.runs("nanolabo_modeler_slab_model([1, 0, 0], 10.0, True, [7.5, 7.5])").numAtoms() > 0);
        // The vacuum comes out at 15 A, the sum of the two 7.5 values.
        assertEquals(15.0, this.vacuum(), 1e-6);
    }

    @Test
    void primitiveSlab() throws Exception {
        this.open(slab(2));
        // slab(2) holds 8 atoms as a 2 x 2 repeat; the primitive slab keeps one Na-Cl pair.
        assertEquals(2, this.runs("nanolabo_modeler_primitive_slab()").numAtoms());
    }

    @Test
    void upsideDownSlab() throws Exception {
        this.open(slab(1));
        Atom[] atoms = this.runs("nanolabo_modeler_upside_down_slab()").listAtoms();
        // After flipping, Na lies 2 A above Cl, the reverse of slab(1).
        assertEquals(2.0, atoms[0].getZ() - atoms[1].getZ(), 1e-9);
    }

    @Test
    void slabVacuum() throws Exception {
        this.open(slab(1));
        // The first atom sits at z = 10, and the vacuum totals 25, the two arguments added.
        assertEquals(10.0, this.runs("nanolabo_modeler_slab_vacuum(10.0, 15.0)").listAtoms()[0].getZ(), 1e-6);
        assertEquals(25.0, this.vacuum(), 1e-6);
    }

    /** One water on a quarter of the 4 top sites. */
    @Test
    void molecularAdsorption() throws Exception {
        this.open(slab(2));
        // slab(2) has 8 atoms; one H2O adds 3, giving 11.
        assertEquals(11, this.runs("nanolabo_modeler_molecular_adsorption(\"H2O\", None, \"top\", 0.25)").numAtoms());
        assertEquals(1, this.count("O"));
    }

    /** Rock salt (100) below diamond Si (100) from the crystal pool, within 5 % strain. */
    @Test
    void interfaceModel() throws Exception {
        // Puts the Si crystal that the statement names into the pool before the model opens.
        siliconInPool();
        this.open(rockSalt());
        this.runs("nanolabo_modeler_interface_model(\"Si\", [1, 0, 0], [1, 0, 0], 6.0, True, 6.0, True, [10.0, 10.0], 0.05)");
        assertTrue(this.count("Na") > 0 && this.count("Si") > 0);
        // 20 A of vacuum, the sum of the two 10.0 values.
        assertEquals(20.0, this.vacuum(), 1e-6);
    }

    /** Water from the compound pool at 1 g/cm3 in an empty 10 A box: 33 molecules. */
    @Test
    void packingMolecules() throws Exception {
        // A three-atom water is written into the compound pool before the statement asks for H2O.
        Files.writeString(poolFile("pubchem", "pc-962_water_H2O.xyz").toPath(),
                "3\nwater\nO 0.0 0.0 0.0\nH 0.757 0.586 0.0\nH -0.757 0.586 0.0\n");
        this.open(new Cell(Matrix3D.unit(10.0)));
        // 1 g/cm3 in 1000 A^3 is 1e-21 g; one molecule weighs 18.015 / 6.022e23 = 2.99e-23 g, so
        // about 33.4 fit, and 33 molecules x 3 atoms = 99.
        assertEquals(99, this.runs("nanolabo_modeler_packing_molecules(\"H2O\", 1.0, True)").numAtoms());
    }

    /**
     * Semi-auto switched on by the script hands the substitution to the user until '\u2190' (whose
     * question is answered Yes); the batch then ends, and semi-auto is off again.
     */
    @Test
    void setSemiAuto() throws Exception {
        this.open(rockSalt());
        // Batch endings are counted first, so this batch's end can be told apart from earlier
        // ones.
        int numEndings = numEndings();
        assertTrue(this.offer("nanolabo_set_semi_auto(True); nanolabo_modeler_element_substitution(\"Na\", \"K\", 0.5)"));
        // Polls for up to 30 s (300 x 100 ms) until the batch hands control to the user.
        for (int i = 0; i < 300 && !NLFXAutopilot.getInstance().isBatchRunningManually(); i++) {
            Thread.sleep(100L);
        }
        assertTrue(NLFXAutopilot.getInstance().isBatchRunningManually());
        // No batch has ended while the user still holds control.
        assertEquals(numEndings, numEndings());
        // The viewer button press is queued on the FX thread, and the Yes answer is for the
        // question it raises.
        Platform.runLater(() -> this.project.pushViewerButton());
        press(pane -> pane.lookupButton(ButtonType.YES));
        assertEquals(SUCCEEDED, awaitEnd(numEndings));
        assertEquals(2, this.count("K"));
        assertFalse(NLFXAutopilot.getInstance().isSemiAuto());
    }
}
