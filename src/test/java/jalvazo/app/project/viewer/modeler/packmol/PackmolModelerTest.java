/*
 * Checks PackmolModeler.countMolecules(amount, volume, molar mass) for water in a 1000 A^3 box,
 * where a positive amount is read as g/cm3 and a negative one as mol/L by its absolute value.
 */
package jalvazo.app.project.viewer.modeler.packmol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PackmolModelerTest {

    /**
     * Water in 1000 A^3: 1.0 g/cm3 gives 33.4 -> 33 molecules, as does 55.5 mol/L (negative);
     * 0.1 mol/L gives 0.06 -> none.
     */
    @Test
    void countsMoleculesByDensity() {
        // 1000 A^3 is 1e-21 cm3, holding 1e-21 g; times 6.022e23 / 18.015 gives 33.4 molecules.
        assertEquals(33, PackmolModeler.countMolecules(1.0, 1000.0, 18.015));
        // 1000 A^3 is 1e-24 L; 55.5 * 1e-24 * 6.022e23 gives 33.4 as well.
        assertEquals(33, PackmolModeler.countMolecules(-55.5, 1000.0, 18.015));
        // 0.1 mol/L gives 0.06 molecules, which comes down to 0.
        assertEquals(0, PackmolModeler.countMolecules(-0.1, 1000.0, 18.015));
    }
}
