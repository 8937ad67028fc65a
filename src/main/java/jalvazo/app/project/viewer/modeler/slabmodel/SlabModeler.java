/*
 * Builds a surface slab from a bulk cell. buildSlab calls cutSlab, which asks getSlabVectors for
 * an integer basis oriented to (h k l) and turns it into Cartesian vectors. It then rotates the
 * bulk into a frame with the plane's normal along z, stacks enough periods, trims them to the
 * requested thickness and wraps in-plane positions into a new Cell. The source cell and Miller
 * array are kept from construction, so every build starts from the unchanged source, not from a
 * previous slab. Small private helpers supply vector arithmetic on length-3 arrays.
 */
package jalvazo.app.project.viewer.modeler.slabmodel;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.math.Matrix3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Modeler of the slab model: cuts the source cell along the Miller indices (h k l) into a slab
 * whose a, b span the (h k l) plane and whose c is normal to it (a along x, c along z), with a
 * vacuum gap above it. The slab is cut again from the source cell on every build.
 */
public class SlabModeler extends ModelerBase {

    /**
     * Fractional tolerance: a coordinate within 1e-6 below 1 wraps to about 0 instead of staying
     * near 1, so an atom on the top face is not taken as a separate plane.
     */
    private static final double FRAC_EPS = 1.0e-6;

    /**
     * Length tolerance in Angstrom. It lets in atoms lying just on the width limit, and it treats
     * two lattice vectors as equally long when sorting.
     */
    private static final double LENGTH_EPS = 1.0e-4;

    private Cell srcCell;

    private int[] miller;

    public SlabModeler(Cell srcCell, int[] miller) {
        super(srcCell);

        this.srcCell = srcCell;
        this.miller = miller;
    }

    public int[] getMiller() {
        return this.miller;
    }

    /**
     * Puts the slab cut from the source cell (cutSlab) into the working cell. When it cannot be
     * cut, the working cell is the source cell again, with nothing to reflect.
     */
    public boolean buildSlab(double width, double vacuum) {
        Cell slab = cutSlab(this.srcCell, this.miller, width, vacuum);
        if (slab == null) {
            this.initialize();
            return false;
        }

        // The working cell is filled from the slab instead of being replaced, and then it is
        // marked to reflect and redrawn.
        slab.copyTo(this.getCell());
        this.setToReflect(true);
        this.updateView();
        return true;
    }

    /**
     * The slab of the plane (h k l) of the bulk cell. width >= 0 is a thickness in Angstrom: the
     * atoms within width of the lowest atomic plane are kept, so the slab (lowest to highest atom)
     * is at most width thick. width < 0 is a number of layers, -width rounded (at least 1): a layer
     * is one period of the bulk along the plane's normal (one oriented cell, the whole
     * composition). The slab sits in the middle of c = its thickness + vacuum, so vacuum is the gap
     * to the next image.
     * @return null when (h k l) is zero or no slab can be cut
     */
    public static Cell cutSlab(Cell bulk, int[] miller, double width, double vacuum) {
        double[][] lattice = bulk == null ? null : bulk.copyLattice();
        // A null bulk gives a null lattice, which getSlabVectors turns into null, so cutSlab
        // returns before bulk is used.
        int[][] vectors = getSlabVectors(lattice, miller);
        if (vectors == null) {
            return null;
        }

        double[][] slabLattice = new double[3][];
        for (int i = 0; i < 3; i++) {
            // Each integer row times the bulk lattice gives a Cartesian vector. Because the
            // integer matrix has determinant 1, the oriented cell has the bulk's volume and
            // handedness.
            slabLattice[i] = Matrix3D.mult(new double[] { vectors[i][0], vectors[i][1], vectors[i][2] }, lattice);
        }

        // a left-handed bulk gives a left-handed oriented cell: a and b swap to keep c upward
        if (Matrix3D.determinant(slabLattice) < 0.0) {
            double[] vector = slabLattice[0];
            slabLattice[0] = slabLattice[1];
            slabLattice[1] = vector;
        }

        // After the possible swap, a x b points the same side as c, so period, the projection of c
        // on the unit normal, is positive.
        double[] normal = cross(slabLattice[0], slabLattice[1]);
        normal = scale(normal, 1.0 / norm(normal));
        double[] xAxis = scale(slabLattice[0], 1.0 / norm(slabLattice[0]));
        double[] yAxis = cross(normal, xAxis);
        // period is the spacing between repeats of the plane along the normal, that is, the height
        // of one layer.
        double period = dot(slabLattice[2], normal);
        // inverse maps Cartesian positions to fractions of the oriented cell, so each bulk atom
        // can be placed at its height within one period.
        double[][] inverse = Matrix3D.invert(slabLattice);

        // In thickness mode, the layers cover width plus a margin for atoms starting above
        // zBottom: width 10 and period 3 give floor(3.33) + 2 = 5 layers. In layer mode, width
        // -2.4 gives 2 layers, and width -0.3 rounds to 0 and is raised to 1.
        int numLayers = width < 0.0 ? Math.max(1, (int) Math.round(-width)) : (int) Math.floor(width / period) + 2;

        // heights along the normal: each atom once per layer, from the lowest plane of the first
        double zBottom = Double.POSITIVE_INFINITY;
        List<Atom> atoms = new ArrayList<Atom>();
        for (Atom atom : bulk.listAtoms()) {
            double[] frac = Matrix3D.mult(atom.getPosition(), inverse);
            // Only the normal coordinate is wrapped into [0, 1). The in-plane fractions stay as
            // given and are wrapped later in the 2D cell.
            frac[2] -= Math.floor(frac[2] + FRAC_EPS);
            // The first layer alone fixes zBottom, since every other layer is higher by whole
            // periods.
            zBottom = Math.min(zBottom, frac[2] * period);

            for (int layer = 0; layer < numLayers; layer++) {
                double[] pos = Matrix3D.mult(new double[] { frac[0], frac[1], frac[2] + layer }, slabLattice);
                Atom slabAtom = atom.copy();
                // The position is rotated into the frame with x along a, y in the plane and z
                // along the normal. The frame is orthonormal, so distances are kept.
                slabAtom.moveTo(dot(pos, xAxis), dot(pos, yAxis), dot(pos, normal));
                atoms.add(slabAtom);
            }
        }

        double zTop = Double.NEGATIVE_INFINITY;
        List<Atom> slabAtoms = new ArrayList<Atom>();
        for (Atom atom : atoms) {
            // In layer mode every stacked atom stays. In thickness mode, atoms up to width above
            // zBottom stay, and LENGTH_EPS lets in one lying exactly at the limit.
            if (width < 0.0 || atom.getZ() - zBottom <= width + LENGTH_EPS) {
                slabAtoms.add(atom);
                zTop = Math.max(zTop, atom.getZ());
            }
        }

        // a lies on x and b in the xy-plane, as in the rotated frame, while c is made straight
        // along z. A negative vacuum counts as zero.
        double[][] cellLattice = {
                { norm(slabLattice[0]), 0.0, 0.0 },
                { dot(slabLattice[1], xAxis), dot(slabLattice[1], yAxis), 0.0 },
                { 0.0, 0.0, Math.max(0.0, zTop - zBottom) + Math.max(0.0, vacuum) } };

        Cell slab = null;
        try {
            // A zero volume throws, for example a single flat plane of atoms with vacuum 0, which
            // gives c = 0. The error is printed and no slab is returned.
            slab = new Cell(cellLattice);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return null;
        }

        // in-plane positions wrapped into the cell; the slab shifted up by half the vacuum
        double zShift = 0.5 * Math.max(0.0, vacuum) - zBottom;
        for (Atom atom : slabAtoms) {
            // Fractions are taken at z = 0 so that only the in-plane part is wrapped. The shift
            // puts zBottom at half the vacuum: vacuum 10 puts the lowest atom at z = 5 and leaves
            // 5 above the top atom.
            double[] frac = slab.convertToLatticePosition(atom.getX(), atom.getY(), 0.0);
            double[] pos = slab.convertToCartesianPosition(
                    frac[0] - Math.floor(frac[0] + FRAC_EPS), frac[1] - Math.floor(frac[1] + FRAC_EPS), 0.0);
            atom.moveTo(pos[0], pos[1], atom.getZ() + zShift);
            slab.addAtom(atom);
        }

        System.out.println("[Slab] (" + miller[0] + " " + miller[1] + " " + miller[2] + "): "
                + slabAtoms.size() + " atoms, c = " + slab.getC());
        return slab;
    }

    /**
     * The integer rows (in the lattice vectors) of the cell oriented to the plane (h k l), taken as
     * (h k l) / gcd: rows 0 and 1 are the shortest pair spanning the plane's lattice, with row0 x
     * row1 = (h k l); row 2 is the shortest step of one plane (h u + k v + l w = 1), so the matrix
     * has determinant 1. Ties in length go to the lexicographically largest vector.
     * @return null when (h k l) is zero
     */
    public static int[][] getSlabVectors(double[][] lattice, int[] miller) {
        if (lattice == null || miller == null || miller.length < 3) {
            return null;
        }

        // The gcd of all three is zero only when h = k = l = 0. Dividing by it makes (2 2 0) the
        // same plane as (1 1 0), and the signs are kept.
        int gcd = gcd(gcd(miller[0], miller[1]), miller[2]);
        if (gcd == 0) {
            return null;
        }

        int[] hkl = { miller[0] / gcd, miller[1] / gcd, miller[2] / gcd };
        // Search bound for the integer vectors: 3 for (1 0 0) and 5 for (1 1 2).
        int range = 2 * Math.max(Math.abs(hkl[0]), Math.max(Math.abs(hkl[1]), Math.abs(hkl[2]))) + 1;

        List<int[]> inPlanes = new ArrayList<int[]>();
        List<int[]> steps = new ArrayList<int[]>();
        for (int u = -range; u <= range; u++) {
            for (int v = -range; v <= range; v++) {
                for (int w = -range; w <= range; w++) {
                    // index is the plane number of lattice point (u v w). 0 means it lies in the
                    // plane through the origin, and 1 means it lies in the next plane up.
                    int index = hkl[0] * u + hkl[1] * v + hkl[2] * w;
                    if (index == 0 && (u != 0 || v != 0 || w != 0)) {
                        inPlanes.add(new int[] { u, v, w });
                    } else if (index == 1) {
                        steps.add(new int[] { u, v, w });
                    }
                }
            }
        }

        Comparator<int[]> comparator = (int[] v1, int[] v2) -> {
            double dl = length(v1, lattice) - length(v2, lattice);
            if (Math.abs(dl) > LENGTH_EPS) {
                return dl < 0.0 ? -1 : 1;
            }
            // Lengths within LENGTH_EPS count as equal and fall back to reversed lexicographic
            // order, so the choice does not hang on rounding.
            return Arrays.compare(v2, v1);
        };
        inPlanes.sort(comparator);
        steps.sort(comparator);

        // vector1 is the shortest in-plane vector. The first partner in sorted order whose cross
        // product with it is exactly hkl gives a pair spanning the plane's whole 2D lattice, with
        // the normal's sign.
        int[] vector1 = inPlanes.get(0);
        for (int[] vector2 : inPlanes) {
            int[] normal = {
                    vector1[1] * vector2[2] - vector1[2] * vector2[1],
                    vector1[2] * vector2[0] - vector1[0] * vector2[2],
                    vector1[0] * vector2[1] - vector1[1] * vector2[0] };
            if (Arrays.equals(normal, hkl)) {
                // The shortest one-plane step becomes row 2, the out-of-plane vector of the
                // oriented cell.
                return new int[][] { vector1, vector2, steps.get(0) };
            }
        }

        return null;
    }

    private static int gcd(int i, int j) {
        // Euclid's algorithm, with the result made non-negative so that dividing by it keeps each
        // index's sign.
        return j == 0 ? Math.abs(i) : gcd(j, i % j);
    }

    private static double length(int[] vector, double[][] lattice) {
        return norm(Matrix3D.mult(new double[] { vector[0], vector[1], vector[2] }, lattice));
    }

    private static double dot(double[] v1, double[] v2) {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
    }

    private static double norm(double[] v) {
        return Math.sqrt(dot(v, v));
    }

    private static double[] scale(double[] v, double s) {
        return new double[] { s * v[0], s * v[1], s * v[2] };
    }

    private static double[] cross(double[] v1, double[] v2) {
        return new double[] {
                v1[1] * v2[2] - v1[2] * v2[1],
                v1[2] * v2[0] - v1[0] * v2[2],
                v1[0] * v2[1] - v1[1] * v2[0] };
    }
}
