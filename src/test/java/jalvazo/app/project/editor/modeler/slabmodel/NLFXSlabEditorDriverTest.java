/*
 * Cuts a (1 0 0) slab from an eight-atom rock-salt cell through the slab editor's driver and
 * checks it by thickness, the z span of all atoms in the modeler's cell. The width is set first in
 * Angstrom and then as a negative value, the vacuum field is then locked, and finally reflect
 * copies the modeler's slab into the source cell.
 */
package jalvazo.app.project.editor.modeler.slabmodel;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.slabmodel.SlabModeler;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class NLFXSlabEditorDriverTest {

    /**
     * Rock-salt lattice constant in Angstrom, for the cell and the expected widths.
     */
    static final double A0 = 5.64;

    /**
     * Sorts all z and takes the last minus the first; a cell with no atoms would throw here, as
     * z[z.length - 1] is then z[-1].
     */
    static double thickness(Cell cell) {
        double[] z = Arrays.stream(cell.listAtoms()).mapToDouble(Atom::getZ).sorted().toArray();
        return z[z.length - 1] - z[0];
    }

    /**
     * Rock salt (1 0 0): width a0 in Angstrom is a slab a0 thick; -2 is two layers; the vacuum
     * field locks; the slab is reflected into the source cell.
     */
    @Test
    void cutsSlabOfTheWidth() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(A0));
        double[][] fcc = { { 0, 0, 0 }, { 0, 0.5, 0.5 }, { 0.5, 0, 0.5 }, { 0.5, 0.5, 0 } };
        for (double[] f : fcc) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            cell.addAtom("Cl", (f[0] + 0.5) % 1.0, f[1], f[2]);
        }

        onFX(() -> {
            SlabModeler modeler = new SlabModeler(cell, new int[] { 1, 0, 0 });
            NLFXSlabEditorController controller = new NLFXSlabEditor(null, modeler).getController();
            NLFXSlabEditorDriver driver = controller.getDriver();

            assertTrue(driver.setSlabWidth(A0));
            assertEquals(A0, thickness(modeler.getCell()), 1.0e-3);
            // c is the slab thickness plus 10 A of vacuum.
            assertEquals(A0 + 10.0, modeler.getCell().getC(), 1.0e-3);
            assertTrue(driver.setSlabWidth(-2.0));
            // The width -2.0 gives a slab 1.5 * A0 thick, 8.46 A for A0 = 5.64.
            assertEquals(1.5 * A0, thickness(modeler.getCell()), 1.0e-3);

            driver.disableVacuumWidth(true);
            // disableVacuumWidth on the driver reaches the controller's vacuumField.
            assertTrue(controller.vacuumField.isDisable());

            modeler.reflect();
            // The source cell, eight atoms before, holds 16 after reflect.
            assertEquals(16, cell.numAtoms());
            return null;
        });
    }
}
