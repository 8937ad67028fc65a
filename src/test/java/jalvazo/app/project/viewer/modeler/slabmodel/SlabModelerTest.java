/*
 * Checks that SlabModeler.cutSlab cuts a rock-salt cell along a Miller index into a slab. It
 * checks the slab's thickness, vacuum, lattice shape and atomic planes. rockSalt builds a fresh
 * cubic cell for each cut. planes groups the slab's atoms by rounded height so that each test can
 * count the layers, measure their spacing and see which element sits in each one.
 */
package jalvazo.app.project.viewer.modeler.slabmodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;

class SlabModelerTest {

    /**
     * Edge of the cubic cell in Angstrom; the tests measure slab thicknesses and plane spacings in
     * units of it.
     */
    static final double A0 = 5.64;

    /**
     * Places four Na at face-centred positions and four Cl shifted by half along a, giving eight
     * atoms; the modulo wraps 0.5 + 0.5 = 1.0 back to 0.0 so every fraction stays in [0, 1).
     */
    static Cell rockSalt() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(A0));
        double[][] fcc = { { 0, 0, 0 }, { 0, 0.5, 0.5 }, { 0.5, 0, 0.5 }, { 0.5, 0.5, 0 } };
        for (double[] f : fcc) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            cell.addAtom("Cl", (f[0] + 0.5) % 1.0, f[1], f[2]);
        }
        return cell;
    }

    /**
     * @return the element of each atomic plane, by height
     */
    static TreeMap<Double, String> planes(Cell slab) {
        TreeMap<Double, String> planes = new TreeMap<Double, String>();
        for (Atom atom : slab.listAtoms()) {
            // Rounding z to 1e-4 puts atoms of one plane under one key despite floating-point
            // noise; a plane holding two different names is recorded as "mixed".
            planes.merge(Math.rint(atom.getZ() * 1.0e4) / 1.0e4, atom.getName(), (s1, s2) -> s1.equals(s2) ? s1 : "mixed");
        }
        return planes;
    }

    /**
     * (1 0 0): a width in Angstrom is the thickness; a negative width counts layers (periods).
     */
    @Test
    void cutsSlab100ByWidth() throws Exception {
        // With a width of A0 and 10.0 of vacuum, the planes span A0 (3 planes, 12 atoms), the
        // lowest plane sits at 5.0 (half the vacuum) and c is A0 + 10.0.
        Cell slab = SlabModeler.cutSlab(rockSalt(), new int[] { 1, 0, 0 }, A0, 10.0);
        TreeMap<Double, String> planes = planes(slab);
        assertEquals(3, planes.size());
        assertEquals(A0, planes.lastKey() - planes.firstKey(), 1.0e-3);
        assertEquals(5.0, planes.firstKey(), 1.0e-3);
        assertEquals(A0 + 10.0, slab.getC(), 1.0e-6);
        assertEquals(12, slab.numAtoms());

        // Two layers of (2 0 0) with no vacuum give 4 planes and 16 atoms in a cell 1.5 A0 tall.
        slab = SlabModeler.cutSlab(rockSalt(), new int[] { 2, 0, 0 }, -2.0, 0.0);
        assertEquals(4, planes(slab).size());
        assertEquals(1.5 * A0, slab.getC(), 1.0e-6);
        assertEquals(16, slab.numAtoms());
    }

    /**
     * (1 1 1): a, b in the plane, c normal to it; planes of Na and Cl alternate by a0 / (2 sqrt 3).
     */
    @Test
    void cutsSlab111AlongThePlane() throws Exception {
        Cell slab = SlabModeler.cutSlab(rockSalt(), new int[] { 1, 1, 1 }, 6.0, 10.0);
        // Both in-plane vectors have length A0 * sqrt 2 and are 60 degrees apart, while c stays at
        // right angles to them.
        assertEquals(A0 * Math.sqrt(2.0), slab.getA(), 1.0e-6);
        assertEquals(A0 * Math.sqrt(2.0), slab.getB(), 1.0e-6);
        assertArrayEquals(new double[] { 90.0, 90.0, 60.0 },
                new double[] { slab.getAlpha(), slab.getBeta(), slab.getGamma() }, 1.0e-6);

        Double[] heights = planes(slab).keySet().toArray(new Double[0]);
        assertEquals(4, heights.length);
        for (int i = 1; i < heights.length; i++) {
            assertEquals(A0 / (2.0 * Math.sqrt(3.0)), heights[i] - heights[i - 1], 1.0e-3);
        }
        // Each plane holds a single element, since no "mixed" value appears and both Na and Cl are
        // present.
        assertEquals(Set.of("Na", "Cl"), new HashSet<String>(planes(slab).values()));
        assertEquals(16, slab.numAtoms());

        // An all-zero index has no plane normal, and cutSlab returns null for it.
        assertNull(SlabModeler.cutSlab(rockSalt(), new int[] { 0, 0, 0 }, 6.0, 10.0));
    }
}
