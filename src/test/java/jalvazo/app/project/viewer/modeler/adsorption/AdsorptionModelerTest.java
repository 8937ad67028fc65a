/*
 * Finds adsorption sites on the upper surface of two slab cells through the static findSites, one
 * call per SiteType. Each site is a double array; index 2 is checked against the surface atom's
 * height, and index 3 against half the Pt spacing for a bridge and against the triangle's corner
 * distance for a hollow. A hexagonal two-layer Pt cell gives all three kinds, a square one-layer
 * Cu cell gives no hollow.
 */
package jalvazo.app.project.viewer.modeler.adsorption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler.SiteType;
import jalvazo.atoms.model.Cell;

class AdsorptionModelerTest {

    /**
     * A close-packed layer (one atom per cell, a second layer 2 A below) has 1 top, 3 bridge and 2
     * hollow sites per cell, found through the images in a and b; a square layer has 2 bridges
     * and no triangle of nearest pairs, so no hollow.
     */
    @Test
    void findsSitesOfUpperSurface() throws Exception {
        // In-plane vectors of 2.77 A at 120 degrees: 2.77 cos 120 = -1.385 and 2.77 sin 120 =
        // 2.399.
        Cell hexagonal = new Cell(new double[][] { { 2.77, 0, 0 }, { -1.385, 2.399, 0 }, { 0, 0, 20 } });
        // Fractional z 0.3 of 20 A puts this atom at 6.0 A; the next at 0.2 sits at 4.0 A, 2 A
        // below.
        hexagonal.addAtom("Pt", 0.0, 0.0, 0.3);
        hexagonal.addAtom("Pt", 1.0 / 3.0, 2.0 / 3.0, 0.2);

        List<double[]> tops = AdsorptionModeler.findSites(hexagonal, SiteType.TOP);
        assertEquals(1, tops.size());
        // The top site is at the surface atom's height of 6.0 A.
        assertEquals(6.0, tops.get(0)[2], 1e-9);
        List<double[]> bridges = AdsorptionModeler.findSites(hexagonal, SiteType.BRIDGE);
        assertEquals(3, bridges.size());
        // 1.385 is half the 2.77 A nearest-neighbour spacing.
        assertEquals(1.385, bridges.get(0)[3], 1e-3);
        List<double[]> hollows = AdsorptionModeler.findSites(hexagonal, SiteType.HOLLOW);
        assertEquals(2, hollows.size());
        // 2.77 / sqrt(3) = 1.599 is the distance from the centre of an equilateral triangle of
        // side 2.77 to each corner.
        assertEquals(2.77 / Math.sqrt(3.0), hollows.get(1)[3], 1e-3);

        Cell square = new Cell(new double[][] { { 2.5, 0, 0 }, { 0, 2.5, 0 }, { 0, 0, 20 } });
        square.addAtom("Cu", 0.5, 0.5, 0.25);
        assertEquals(1, AdsorptionModeler.findSites(square, SiteType.TOP).size());
        // A square lattice gives two bridges per cell, one along a and one along b.
        assertEquals(2, AdsorptionModeler.findSites(square, SiteType.BRIDGE).size());
        assertEquals(0, AdsorptionModeler.findSites(square, SiteType.HOLLOW).size());
    }
}
