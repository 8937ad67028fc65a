/*
 * Runs each modeler function through the Autopilot on rock salt (8 atoms, cubic, a = 5.64) and
 * checks the cell it leaves: atom counts, lengths, angles and lattice entries. runs executes a
 * batch and returns the model. Several tests chain statements to check undo, redo and the
 * resetting functions. The tolerance is 1e-9 for values copied or scaled exactly, and 1e-6 for
 * derived values such as volumes and angles.
 */
package jalvazo.app.autopilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import javafx.scene.control.ButtonType;

/**
 * The modeler's functions, each run on rock salt (8 atoms, a = 5.64) to its model effect.
 */
class NLFXAutopilotModelerTest extends NLFXAutopilotTestBase {

    /**
     * The rock salt cell edge in Angstrom; the expected lengths are built from it.
     */
    private static final double A = 5.64;

    @BeforeEach
    void openRockSalt() throws Exception {
        this.open(rockSalt());
    }

    @Test
    void reflectModel() throws Exception {
        this.runs("nanolabo_modeler_super_cell(2, 2, 1); nanolabo_modeler_reflect_model()");
        // 2 x 2 x 1 gives 32 atoms, and reflecting keeps that number.
        assertEquals(32, this.project.getProject().getCell().numAtoms());
    }

    @Test
    void initializeModel() throws Exception {
        // Initializing brings back the 8-atom cell as opened, after the 32-atom super cell.
        assertEquals(8, this.runs("nanolabo_modeler_super_cell(2, 2, 1); nanolabo_modeler_initialize_model()").numAtoms());
    }

    @Test
    void undoModel() throws Exception {
        assertEquals(8, this.runs("nanolabo_modeler_super_cell(2, 2, 1); nanolabo_modeler_undo_model()").numAtoms());
    }

    @Test
    void redoModel() throws Exception {
        // 32, then 8 after the undo, then 32 again after the redo.
        assertEquals(32, this.runs("nanolabo_modeler_super_cell(2, 2, 1); nanolabo_modeler_undo_model(); nanolabo_modeler_redo_model()").numAtoms());
    }

    @Test
    void setModel() throws Exception {
        siliconInPool();
        // The Si model replaces rock salt, and all 8 of its atoms are Si.
        assertEquals(8, this.runs("nanolabo_modeler_set_model(\"Si\", True)").numAtoms());
        assertEquals(8, this.count("Si"));
    }

    @Test
    void fixAtoms() throws Exception {
        for (Atom atom : this.runs("nanolabo_modeler_fix_atoms(\"Na\", [True, True, False])").listAtoms()) {
            // Only Na get x and y fixed; no atom has z fixed, because the third flag is False.
            assertEquals(atom.getName().equals("Na"), atom.booleanProperty("fixedX") && atom.booleanProperty("fixedY"));
            assertTrue(!atom.booleanProperty("fixedZ"));
        }
    }

    @Test
    void deleteAllAtoms() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_delete_all_atoms()");
        assertEquals(0, cell.numAtoms());
        // The atoms go but the lattice stays, so a is still 5.64.
        assertEquals(A, cell.getA(), 1e-9);
    }

    @Test
    void transCell() throws Exception {
        // A shift of 0.25 along fractional c moves the first atom from z = 0 to 0.25 x 5.64 =
        // 1.41.
        assertEquals(0.25 * A, this.runs("nanolabo_modeler_trans_cell(0.0, 0.0, 0.25)").listAtoms()[0].getZ(), 1e-9);
    }

    /** A change the Autopilot stores on the viewer is one step of the modeler's undo. */
    @Test
    void undoAfterStoredCell() throws Exception {
        // The super cell gives 16, deleting gives 0, and the undo returns 16.
        assertEquals(16, this.runs("nanolabo_modeler_super_cell(2, 1, 1); nanolabo_modeler_delete_all_atoms(); nanolabo_modeler_undo_model()").numAtoms());
        Cell cell = this.runs("nanolabo_modeler_initialize_model(); nanolabo_modeler_lattice_expand_abc([1, 0, 0]);"
                + " nanolabo_modeler_delete_all_atoms(); nanolabo_modeler_undo_model()");
        // Expanding a by 1 gives 6.64; undoing the deletion keeps that expansion, so the expansion
        // was stored as a step of its own.
        assertEquals(A + 1.0, cell.getA(), 1e-9);
        cell = this.runs("nanolabo_modeler_fix_atoms(\"Na\", [True, True, True]); nanolabo_modeler_undo_model()");
        assertEquals(A + 1.0, cell.getA(), 1e-9);
        // Undoing the fix keeps a = 6.64 and clears the fixed flags.
        assertTrue(!cell.listAtoms()[0].booleanProperty("fixedX"));
    }

    /** Each translation moves by its own amount. */
    @Test
    void transCellTwice() throws Exception {
        // Two shifts of 0.1 add up to 0.2 of a.
        assertEquals(0.2 * A, this.runs("nanolabo_modeler_trans_cell(0.1, 0.0, 0.0); nanolabo_modeler_trans_cell(0.1, 0.0, 0.0)").listAtoms()[0].getX(), 1e-9);
        // This batch starts from the previous result: 0.2 + 0.1 + 0.25 = 0.55 of a.
        assertEquals(0.55 * A, this.runs("nanolabo_modeler_trans_cell(0.1, 0, 0); nanolabo_modeler_trans_cell(0.25, 0, 0)").listAtoms()[0].getX(), 1e-9);
    }

    /** A refused input shows an alert and ends the batch in error. */
    @Test
    void superCellRefused() throws Exception {
        // A factor of 0 is refused, so the batch ends in error and the cell stays at 8 atoms.
        assertEquals(BatchEndingStatus.ERRROR, this.run("nanolabo_modeler_super_cell(0, 1, 1)"));
        assertEquals(8, this.model().numAtoms());
        // OK is pressed only on a dialog whose header contains 'not changed'.
        assertTrue(press(pane -> pane.getHeaderText().contains("not changed") ? pane.lookupButton(ButtonType.OK) : null) != null);
    }

    @Test
    void superCell() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_super_cell(2, 2, 1)");
        assertEquals(32, cell.numAtoms());
        // a doubles to 11.28.
        assertEquals(2 * A, cell.getA(), 1e-9);
        // A negative entry given as a decimal rounds to itself, so the cell doubles.
        assertEquals(16, this.runs("nanolabo_modeler_initialize_model(); nanolabo_modeler_super_cell([[1, 1, 0], [-1.0, 1, 0], [0, 0, 1]])").numAtoms());
    }

    @Test
    void superLength() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_super_length(10.0, 10.0, None)");
        // Repeats reach at least 10 A on a and b: 2 x 5.64 = 11.28, giving 2 x 2 x 1 = 32 atoms;
        // None leaves c at 5.64.
        assertEquals(32, cell.numAtoms());
        assertEquals(A, cell.getC(), 1e-9);
    }

    @Test
    void axisInversion() throws Exception {
        // Inverting c makes its z component -5.64.
        assertEquals(-A, this.runs("nanolabo_modeler_axis_inversion(\"c\")").copyLattice()[2][2], 1e-9);
    }

    @Test
    void axisSwapping() throws Exception {
        // After the swap, the first vector points along z, so its z entry is 5.64.
        assertEquals(A, this.runs("nanolabo_modeler_axis_swapping(\"a\", \"c\")").copyLattice()[0][2], 1e-9);
    }

    @Test
    void latticeVectors() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_lattice_vectors([[5.43, 0, 0], [0, 5.43, 0], [0, 0, 5.43]], True)");
        assertEquals(5.43, cell.getB(), 1e-9);
        // The atoms scale with the lattice, so the third atom, at half of b, moves to 5.43 / 2 =
        // 2.715.
        assertEquals(5.43 / 2, cell.listAtoms()[2].getY(), 1e-9);
    }

    @Test
    void latticeExpandXYZ() throws Exception {
        double[][] lattice = this.runs("nanolabo_modeler_lattice_expand_xyz([[0.1, 0, 0], [0, 0.1, 0], [0, 0, 0.2]])").copyLattice();
        // The diagonal entries are added in Angstrom: y becomes 5.74 and z becomes 5.84.
        assertEquals(A + 0.1, lattice[1][1], 1e-9);
        assertEquals(A + 0.2, lattice[2][2], 1e-9);
    }

    @Test
    void latticeExpandABC() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_lattice_expand_abc([0.5, 0.5, 0.0])");
        // a and b grow by 0.5 to 6.14, and c stays.
        assertEquals(A + 0.5, cell.getA(), 1e-9);
        assertEquals(A, cell.getC(), 1e-9);
    }

    @Test
    void latticeStrainXYZ() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_lattice_strain_xyz([0.01, 0.01, -0.02])");
        // Strain scales the lengths: 5.64 x 1.01 = 5.6964 and 5.64 x 0.98 = 5.5272.
        assertEquals(A * 1.01, cell.getA(), 1e-9);
        assertEquals(A * 0.98, cell.getC(), 1e-9);
    }

    @Test
    void latticeStrainABC() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_lattice_strain_abc([0.02, 0.02, 0.0])");
        // b grows by 2 % to 5.7528, while c is untouched.
        assertEquals(A * 1.02, cell.getB(), 1e-9);
        assertEquals(A, cell.getC(), 1e-9);
    }

    @Test
    void volumeStrain() throws Exception {
        // The volume grows by 5 %, not each edge: 1.05 x 179.41 is about 188.38 A^3.
        assertEquals(1.05 * A * A * A, this.runs("nanolabo_modeler_volume_strain(0.05)").getVolume(), 1e-6);
    }

    /** Half the atoms of the doubled cell lie outside the cell set back; refining leaves 8. */
    @Test
    void refiningCell() throws Exception {
        // The doubled cell has 16 atoms in an 11.28 A edge; setting the lengths back with False
        // keeps the atoms where they are.
        assertEquals(8, this.runs("nanolabo_modeler_super_cell(2, 1, 1); nanolabo_modeler_lattice_vectors([5.64, 5.64, 5.64], False);"
                + " nanolabo_modeler_refining_cell()").numAtoms());
    }

    @Test
    void primitiveCell() throws Exception {
        // Rock salt's primitive cell holds one Na and one Cl.
        assertEquals(2, this.runs("nanolabo_modeler_primitive_cell()").numAtoms());
    }

    @Test
    void standardCell() throws Exception {
        // The conventional cell rebuilt from the primitive one has 8 atoms again.
        assertEquals(8, this.runs("nanolabo_modeler_primitive_cell(); nanolabo_modeler_standard_cell()").numAtoms());
    }

    /** A strain of 0.1 % along a is within the tolerance: the cell turns cubic again. */
    @Test
    void symmetricCell() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_lattice_strain_abc([0.001, 0, 0]); nanolabo_modeler_symmetric_cell(0.01)");
        assertEquals(8, cell.numAtoms());
        // After symmetrizing, a equals c again.
        assertEquals(cell.getA(), cell.getC(), 1e-9);
    }

    @Test
    void orthorhombicCell() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_primitive_cell(); nanolabo_modeler_orthorhombic_cell()");
        // The orthorhombic cell built from the primitive one holds 4 atoms, with gamma at 90.
        assertEquals(4, cell.numAtoms());
        assertEquals(90.0, cell.getGamma(), 1e-6);
    }

    @Test
    void hexagonalCell() throws Exception {
        Cell cell = this.runs("nanolabo_modeler_primitive_cell(); nanolabo_modeler_orthorhombic_cell(); nanolabo_modeler_hexagonal_cell()");
        // Going on to hexagonal halves the count to 2 atoms, with gamma at 120.
        assertEquals(2, cell.numAtoms());
        assertEquals(120.0, cell.getGamma(), 1e-6);
    }
}
