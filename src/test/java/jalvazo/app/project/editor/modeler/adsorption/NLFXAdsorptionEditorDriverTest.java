/*
 * Runs adsorption through the driver of an adsorption editor built on a Cu slab, checking site
 * counts, where the adsorbate lands and the result codes. The later runs expect the modeler cell
 * to start again from the 8 slab atoms, so atom counts do not add up from run to run.
 */
package jalvazo.app.project.editor.modeler.adsorption;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

class NLFXAdsorptionEditorDriverTest {

    /**
     * A Cu slab of 4 surface atoms (z = 5) over 4 lower ones: NH3 at one top site, bound by N at
     * the sum of the covalent radii above a surface atom, then at 50% of the top sites; a bare O
     * atom at a bridge; an unknown molecule. The source slab is untouched.
     */
    @Test
    void adsorbsOnSlab() throws Exception {
        // A 5 × 5 × 20 cell: the surface Cu sits at z = 0.25 × 20 = 5 and the lower layer at 0.16
        // × 20 = 3.2, shifted by 1.25 in x and y.
        Cell slab = new Cell(new double[][] { { 5, 0, 0 }, { 0, 5, 0 }, { 0, 0, 20 } });
        for (double[] f : new double[][] { { 0, 0 }, { 0.5, 0 }, { 0, 0.5 }, { 0.5, 0.5 } }) {
            slab.addAtom("Cu", f[0], f[1], 0.25);
            slab.addAtom("Cu", f[0] + 0.25, f[1] + 0.25, 0.16);
        }

        onFX(() -> {
            AdsorptionModeler modeler = new AdsorptionModeler(slab);
            // The editor gets null as its first argument; only its driver is used.
            NLFXAdsorptionEditorDriver driver = new NLFXAdsorptionEditor(null, modeler).getController().getDriver();
            Cell cell = modeler.getCell();

            assertEquals(AdsorptionResult.SUCCESS, driver.runMolecularAdsorption("NH3", "N", "top", 1));
            assertEquals(4, modeler.getNumSites());
            // 8 Cu plus one 4-atom NH3.
            assertEquals(12, cell.numAtoms());
            // Index 8 is the first atom after the slab, the binding N.
            Atom n = cell.listAtoms()[8];
            assertEquals("N", n.getName());
            assertEquals(5.0 + 1.32 + 0.71, n.getZ(), 1e-6);
            // The surface atoms sit at x and y of 0 or 2.5, so a top site lies on multiples of
            // 2.5.
            assertTrue(n.getX() % 2.5 < 1e-6 && n.getY() % 2.5 < 1e-6);
            assertTrue(modeler.isToReflect());

            assertEquals(AdsorptionResult.SUCCESS, driver.runMolecularAdsorption("NH3", "N", "top", 0.5));
            // Half of the 4 top sites is 2 molecules: 8 + 2 × 4 = 16.
            assertEquals(16, cell.numAtoms());

            // The lower-case "o" and "Bridge site" are accepted as the element and the site.
            assertEquals(AdsorptionResult.SUCCESS, driver.runMolecularAdsorption(null, "o", "Bridge site"));
            // Two bridges per surface atom give 8 sites.
            assertEquals(8, modeler.getNumSites());
            Atom o = cell.listAtoms()[8];
            assertEquals(9, cell.numAtoms());
            assertEquals("O", o.getName());
            // A bridge midpoint has one coordinate on the 2.5 grid and the other halfway between,
            // for example (1.25, 0): 0 + 1.25 = 1.25.
            assertEquals(1.25, Math.min(o.getX() % 2.5, o.getY() % 2.5) + Math.abs(o.getX() % 2.5 - o.getY() % 2.5), 1e-6);

            assertEquals(AdsorptionResult.UNKNOWN_MOLECULE, driver.runMolecularAdsorption("C6H6", null, "top"));
            assertEquals(8, slab.numAtoms());
            return null;
        });
    }
}
