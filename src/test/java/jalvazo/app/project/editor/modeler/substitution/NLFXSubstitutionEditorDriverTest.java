/*
 * Replaces Na with K in an eight-atom rock-salt cell through the substitution editor's driver,
 * counting atoms by name in the modeler's cell after each run. A successful substitution marks the
 * modeler as to be reflected, and reflect then carries the change into the source cell.
 */
package jalvazo.app.project.editor.modeler.substitution;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.substitution.SubstitutionModeler;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class NLFXSubstitutionEditorDriverTest {

    /**
     * Counts atoms whose name equals name; name is the receiver of equals, so a null atom name is
     * no match.
     */
    static long count(Cell cell, String name) {
        return Arrays.stream(cell.listAtoms()).filter(atom -> name.equals(atom.getName())).count();
    }

    /**
     * Rock salt, Na -> K for 25%: one of the four Na; reflected into the source cell.
     */
    @Test
    void substitutesAQuarterOfTheNa() throws Exception {
        // Cube of 5.64 A with Na on four fcc sites and each Cl shifted half a cell in x, wrapped
        // back into [0, 1) by the modulo.
        Cell cell = new Cell(Matrix3D.unit(5.64));
        double[][] fcc = { { 0, 0, 0 }, { 0, 0.5, 0.5 }, { 0.5, 0, 0.5 }, { 0.5, 0.5, 0 } };
        for (double[] f : fcc) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            cell.addAtom("Cl", (f[0] + 0.5) % 1.0, f[1], f[2]);
        }

        onFX(() -> {
            SubstitutionModeler modeler = new SubstitutionModeler(cell);
            NLFXSubstitutionEditorDriver driver = new NLFXSubstitutionEditor(null, modeler).getController().getDriver();

            // A fraction of 0.25 of the four Na is exactly one atom.
            assertTrue(driver.runElementSubstitution("Na", "K", 0.25));
            assertEquals(1, count(modeler.getCell(), "K"));
            assertEquals(3, count(modeler.getCell(), "Na"));
            // Cl is untouched by the substitution.
            assertEquals(4, count(modeler.getCell(), "Cl"));
            // Xe is absent, so the run fails whatever the amount.
            assertFalse(driver.runElementSubstitution("Xe", "K", 2));

            assertTrue(modeler.isToReflect());
            modeler.reflect();
            // The one K reaches the source cell only through reflect.
            assertEquals(1, count(cell, "K"));
            return null;
        });
    }
}
