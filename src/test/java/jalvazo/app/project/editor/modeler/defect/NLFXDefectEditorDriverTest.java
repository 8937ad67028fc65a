/*
 * Checks the defect editor's driver against an eight-atom rock-salt cell: the cell is built here,
 * a DefectModeler wraps it, and the driver is taken from a new editor's controller on the FX
 * thread. Every run is judged by counting atoms by name in the modeler's cell, and the last check
 * reads the source cell to show that the runs worked only on the modeler's cell.
 */
package jalvazo.app.project.editor.modeler.defect;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.defect.DefectModeler;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class NLFXDefectEditorDriverTest {

    /**
     * Counts atoms whose name equals name exactly; name is the receiver of equals, so an atom with
     * a null name counts as no match.
     */
    static long count(Cell cell, String name) {
        return Arrays.stream(cell.listAtoms()).filter(atom -> name.equals(atom.getName())).count();
    }

    /**
     * Rock salt: the default amount (one atom, any element) removes one atom; a defect on Cl by
     * count 2 removes two Cl; an absent element fails. The source cell is untouched.
     */
    @Test
    void removesTwoCl() throws Exception {
        // Cubic cell 5.64 A on a side; the loop puts four Na on fcc sites and one Cl beside each,
        // shifted by half a cell in x, for eight atoms.
        Cell cell = new Cell(Matrix3D.unit(5.64));
        double[][] fcc = { { 0, 0, 0 }, { 0, 0.5, 0.5 }, { 0.5, 0, 0.5 }, { 0.5, 0.5, 0 } };
        for (double[] f : fcc) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            // The modulo wraps the shifted coordinate into [0, 1): for f[0] = 0.5 the Cl lands at
            // 0.0, not 1.0.
            cell.addAtom("Cl", (f[0] + 0.5) % 1.0, f[1], f[2]);
        }

        onFX(() -> {
            DefectModeler modeler = new DefectModeler(cell);
            NLFXDefectEditorDriver driver = new NLFXDefectEditor(null, modeler).getController().getDriver();

            // The default run takes the cell from eight atoms to seven with all four Cl left, so
            // here the removed atom is not a Cl.
            assertTrue(driver.runLatticeDefect(null));
            assertEquals(7, modeler.getCell().numAtoms());
            assertEquals(4, count(modeler.getCell(), "Cl"));
            assertTrue(driver.runLatticeDefect("Cl", 2));
            assertEquals(2, count(modeler.getCell(), "Cl"));
            // Xe is not in the cell, so the run reports false; the count of five, seven less the
            // two Cl, shows the cell was left as it was.
            assertFalse(driver.runLatticeDefect("Xe", 0.5));
            assertEquals(5, modeler.getCell().numAtoms());
            // The source cell still holds its eight atoms after all three runs.
            assertEquals(8, cell.numAtoms());
            return null;
        });
    }
}
