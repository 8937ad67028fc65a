/*
 * Builds the interface cell from two slab cells and four settings: the supercell matrices, the
 * gap, the shift and the vacuum. initialize resets these and builds; adjustLattices replaces the
 * matrices through matchLattices; setSurface and setVacuum change the other settings. Each of them
 * ends in buildInterface, which makes a new cell with createInterface and copies it into the
 * modeler's cell. createInterface places the atoms that listLayerAtoms gives in supercell
 * fractions and heights. searchSurface only proposes a gap and a shift, which a caller applies
 * with setSurface.
 */
package jalvazo.app.project.viewer.modeler.interfacemodel;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;

import java.util.ArrayList;
import java.util.List;

/**
 * Modeler of the interface model: the upper slab put on the lower one. The in-plane lattices are
 * matched to a common supercell (the upper supercell strained onto the lower one), the upper slab
 * stands a gap above the lower one with a lateral shift, and the cell's c holds both slabs and the
 * vacuum, the slabs in its middle. The slabs are those of the slab editor: a and b span the surface,
 * heights go along a x b. The slab cells are read again on every build.
 */
public class InterfaceModeler extends ModelerBase {

    /**
     * The largest allowed |s - 1| of a principal stretch: 0.05 is 5 percent.
     */
    private static final double DEFAULT_STRAIN = 0.05;

    /**
     * Upper bound on n1 and n2 in matchLattices; the search grows quickly with it.
     */
    private static final int MAX_CELLS = 16;

    private static final double DEFAULT_GAP = 2.0;

    private static final double DEFAULT_VACUUM = 10.0;

    /**
     * Tolerance for floors and rate bounds, so a fraction of 0.9999999 wraps to 0 instead of
     * staying near 1.
     */
    private static final double FRAC_EPS = 1.0e-6;

    private static final int NUM_SHIFTS = 8;

    private static final double MIN_GAP = 0.5;

    private static final double GAP_STEP = 0.05;

    /**
     * Gaps tried run from 0.5 to 0.5 + 0.05 * 90 = 5.0.
     */
    private static final int NUM_GAPS = 91;

    /**
     * Pairs farther apart than twice r0 add nothing to the penalty.
     */
    private static final double CUTOFF_RATE = 2.0;

    private static final double MIN_BOND = 1.0;

    /**
     * The shown code only reads this array, so sharing it across modelers is harmless.
     */
    private static final int[][][] IDENTITY = { { { 1, 0 }, { 0, 1 } }, { { 1, 0 }, { 0, 1 } } };

    private Cell lowerCell;

    private Cell upperCell;

    private double strain;

    /**
     * {lower, upper}: each a 2 x 2 integer matrix whose rows are the supercell vectors in that
     * slab's a and b.
     */
    private int[][][] matrices;

    private double gap;

    private double[] shift;

    private double vacuum;

    public InterfaceModeler(Cell srcCell, Cell lowerCell, Cell upperCell) {
        super(srcCell);

        this.lowerCell = lowerCell;
        this.upperCell = upperCell;
        this.strain = DEFAULT_STRAIN;
        this.vacuum = DEFAULT_VACUUM;
        this.resetInterface();
    }

    private void resetInterface() {
        this.matrices = IDENTITY;
        this.gap = DEFAULT_GAP;
        this.shift = new double[] { 0.0, 0.0 };
    }

    /**
     * The interface is built again from the slabs: no supercell, the default gap, no shift.
     */
    @Override
    public void initialize() {
        this.resetInterface();
        this.buildInterface();
    }

    public double getStrain() {
        return this.strain;
    }

    public void setStrain(double strain) {
        this.strain = strain;
    }

    /**
     * @return the supercells' numbers of cells, {lower, upper}
     */
    public int[] getNumCells() {
        // Example: {{2, 1}, {0, 2}} gives 4 cells.
        return new int[] { det(this.matrices[0]), det(this.matrices[1]) };
    }

    /**
     * @return the strain of the upper slab in the current supercells
     */
    public double getMismatch() {
        // Infinity when a slab is missing.
        double[][] lattice1 = this.lowerCell == null ? null : getPlaneLattice(this.lowerCell);
        double[][] lattice2 = this.upperCell == null ? null : getPlaneLattice(this.upperCell);
        if (lattice1 == null || lattice2 == null) {
            return Double.POSITIVE_INFINITY;
        }

        return getStrain(mult(this.matrices[0], lattice1), mult(this.matrices[1], lattice2));
    }

    public double getGap() {
        return this.gap;
    }

    public double[] getShift() {
        // A copy, so callers cannot change the stored shift.
        return new double[] { this.shift[0], this.shift[1] };
    }

    public double getVacuum() {
        return this.vacuum;
    }

    public boolean setVacuum(double vacuum) {
        this.vacuum = vacuum;
        // Returns whether an interface could be built.
        return this.buildInterface();
    }

    /**
     * @param shiftA shiftB the upper slab's shift, in fractions of the supercell's a and b
     */
    public boolean setSurface(double gap, double shiftA, double shiftB) {
        this.gap = gap;
        this.shift = new double[] { shiftA, shiftB };
        return this.buildInterface();
    }

    /**
     * Matches the in-plane lattices within the strain (matchLattices) and builds the interface
     * on the supercells found; the supercells stay as they were when none is found.
     */
    public boolean adjustLattices() {
        if (this.lowerCell == null || this.upperCell == null) {
            return false;
        }

        int[][][] matrices = matchLattices(getPlaneLattice(this.lowerCell), getPlaneLattice(this.upperCell), this.strain, MAX_CELLS);
        // On failure the matrices, and so the shown interface, stay as they were.
        if (matrices == null) {
            System.out.println("[Interface] no common supercell within strain " + this.strain);
            return false;
        }

        this.matrices = matrices;
        System.out.println("[Interface] supercells of " + det(matrices[0]) + " / " + det(matrices[1]) + " cells");
        return this.buildInterface();
    }

    private boolean buildInterface() {
        Cell cell = this.lowerCell == null || this.upperCell == null ? null
                : createInterface(this.lowerCell, this.upperCell, this.matrices, this.gap, this.shift, this.vacuum);
        if (cell == null) {
            // Falls back to the base initialization and reports failure.
            super.initialize();
            return false;
        }

        // Copied into the existing cell so holders of that cell see the interface.
        cell.copyTo(this.getCell());
        this.setToReflect(true);
        this.updateView();
        return true;
    }

    /**
     * The surface matching: the shift (on a NUM_SHIFTS x NUM_SHIFTS grid of the supercell) and the
     * gap (MIN_GAP + GAP_STEP * i) of the least penalty, the sum over the pairs of a lower and an
     * upper atom closer than CUTOFF_RATE * r0 of (r0/d)^12 - 2 (r0/d)^6, where r0 is the sum of
     * their covalent radii (at least MIN_BOND): the pair is best at d = r0. It only reads the
     * slabs, so it may run on a worker thread.
     * @return {gap, shiftA, shiftB}, or null when there is no interface
     */
    public double[] searchSurface() {
        List<Atom> lowers = this.lowerCell == null ? null : listLayerAtoms(this.lowerCell, this.matrices[0]);
        List<Atom> uppers = this.upperCell == null ? null : listLayerAtoms(this.upperCell, this.matrices[1]);
        if (lowers == null || uppers == null || lowers.isEmpty() || uppers.isEmpty()) {
            return null;
        }

        double[][] plane = mult(this.matrices[0], getPlaneLattice(this.lowerCell));
        // The lower slab's top height; the upper slab sits lowerTop + gap above the lower slab's
        // bottom.
        double lowerTop = getTop(lowers);

        // pairs that can come closer than the cutoff: {upper minus lower fraction of a, of b, r0,
        // height between them without the gap}
        List<double[]> pairs = new ArrayList<double[]>();
        for (Atom lower : lowers) {
            for (Atom upper : uppers) {
                double bond = Math.max(MIN_BOND, ElementUtil.getCovalentRadius(lower.getName()) + ElementUtil.getCovalentRadius(upper.getName()));
                // Vertical distance without the gap: lower at height 4 under a top of 5, upper at
                // 0.3, gives 1.3.
                double height = lowerTop - lower.getZ() + upper.getZ();
                // The closest a pair can come vertically is height + MIN_GAP; if that already
                // reaches the cutoff, the pair never counts. With r0 = 2.0 the cutoff is 4.0, so a
                // height of 3.6 is dropped.
                if (height + MIN_GAP < CUTOFF_RATE * bond) {
                    // getX and getY hold supercell fractions here, so the differences are
                    // fractions of a and b.
                    pairs.add(new double[] { upper.getX() - lower.getX(), upper.getY() - lower.getY(), bond, height });
                }
            }
        }

        double[] best = null;
        double bestPenalty = Double.POSITIVE_INFINITY;
        for (int i = 0; i < NUM_SHIFTS * NUM_SHIFTS; i++) {
            // i runs over the grid: i = 11 gives shift (1/8, 3/8).
            double[] shift = { (double) (i / NUM_SHIFTS) / NUM_SHIFTS, (double) (i % NUM_SHIFTS) / NUM_SHIFTS };
            double[] penalties = new double[NUM_GAPS];
            for (double[] pair : pairs) {
                double cutoff2 = CUTOFF_RATE * CUTOFF_RATE * pair[2] * pair[2];
                double da = pair[0] + shift[0];
                double db = pair[1] + shift[1];
                // Wraps to the nearest image in [-0.5, 0.5]; the loops below also try the eight
                // neighbouring images.
                da -= Math.rint(da);
                db -= Math.rint(db);
                for (int ia = -1; ia <= 1; ia++) {
                    for (int ib = -1; ib <= 1; ib++) {
                        double dx = (da + ia) * plane[0][0] + (db + ib) * plane[1][0];
                        double dy = (da + ia) * plane[0][1] + (db + ib) * plane[1][1];
                        double r2 = dx * dx + dy * dy;
                        // The gap loop runs only while the in-plane distance alone is within the
                        // cutoff.
                        for (int igap = 0; igap < NUM_GAPS && r2 < cutoff2; igap++) {
                            double dz = pair[3] + MIN_GAP + GAP_STEP * igap;
                            double d2 = r2 + dz * dz;
                            if (d2 < cutoff2) {
                                // x6 is (r0/d)^6, taken as (r0^2/d^2)^3; the term reaches its
                                // minimum of -1 at d = r0.
                                double x6 = Math.pow(pair[2] * pair[2] / d2, 3.0);
                                penalties[igap] += x6 * x6 - 2.0 * x6;
                            }
                        }
                    }
                }
            }

            for (int igap = 0; igap < NUM_GAPS; igap++) {
                // Strict less-than keeps the first of equal penalties; with no pairs every penalty
                // is 0, so the result is gap 0.5 and shift (0, 0).
                if (penalties[igap] < bestPenalty) {
                    bestPenalty = penalties[igap];
                    best = new double[] { MIN_GAP + GAP_STEP * igap, shift[0], shift[1] };
                }
            }
        }

        return best;
    }

    /**
     * The lattice-matching rule. For n1, n2 = 1 .. maxCells, every supercell of n1 cells of
     * lattice1 and of n2 cells of lattice2 (Hermite normal form rows (p, q), (0, r), p r = n,
     * 0 <= q < r) is reduced (Lagrange: shortest vectors first, right-handed). The lattice2
     * supercell may take as its basis any right-handed pair of its short vectors (+-u, +-v,
     * +-(u+v), +-(u-v)), carried onto the lattice1 basis. The strain of a pair is the largest
     * |s - 1| of the principal stretches s of that 2D deformation. The match is the pair within
     * the strain of the smallest lattice1 supercell (fewest cells), then of the least strain.
     * @param lattice1 rows a, b of the lower in-plane lattice (2D, right-handed)
     * @param lattice2 rows a, b of the upper in-plane lattice
     * @return {m1, m2}: the supercell vectors as integer rows in lattice1 and lattice2 (2 x 2
     *         each), or null when no pair is within the strain
     */
    public static int[][][] matchLattices(double[][] lattice1, double[][] lattice2, double strain, int maxCells) {
        double area1 = det(lattice1);
        double area2 = det(lattice2);
        // Each stretch within 1 +- strain bounds the area ratio by their squares: 0.9025 to 1.1025
        // for 0.05.
        double minRate = (1.0 - strain) * (1.0 - strain) - FRAC_EPS;
        double maxRate = (1.0 + strain) * (1.0 + strain) + FRAC_EPS;

        int[][][] best = null;
        double bestStrain = Double.POSITIVE_INFINITY;
        // Stops after the first n1 that gives any match, so fewer lower cells beat less strain.
        for (int n1 = 1; n1 <= maxCells && best == null; n1++) {
            for (int[][] m1 : listSupercells(n1, lattice1)) {
                double[][] vectors1 = mult(m1, lattice1);
                for (int n2 = 1; n2 <= maxCells; n2++) {
                    // Example: n1 = 1, n2 = 2 with area1 = 2 * area2 gives rate 1.0, which passes.
                    double rate = n1 * area1 / (n2 * area2);
                    if (rate < minRate || rate > maxRate) {
                        continue;
                    }

                    for (int[][] m2 : listSupercells(n2, lattice2)) {
                        int[][] shorts = { m2[0], m2[1], { m2[0][0] + m2[1][0], m2[0][1] + m2[1][1] },
                                { m2[0][0] - m2[1][0], m2[0][1] - m2[1][1] } };
                        int[][] rows = new int[8][];
                        for (int i = 0; i < 4; i++) {
                            rows[2 * i] = shorts[i];
                            rows[2 * i + 1] = new int[] { -shorts[i][0], -shorts[i][1] };
                        }

                        for (int[] row1 : rows) {
                            for (int[] row2 : rows) {
                                int[][] m = { row1, row2 };
                                // Pairs of these rows with determinant n2 are right-handed bases
                                // of the same supercell; others are skipped.
                                if (det(m) != n2) {
                                    continue;
                                }

                                double mismatch = getStrain(vectors1, mult(m, lattice2));
                                // Equal strains keep the earlier pair.
                                if (mismatch <= strain && mismatch < bestStrain) {
                                    bestStrain = mismatch;
                                    best = new int[][][] { m1, m };
                                }
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * @return the supercells of n cells, reduced
     */
    private static List<int[][]> listSupercells(int n, double[][] lattice) {
        List<int[][]> supercells = new ArrayList<int[][]>();
        // Enumerates upper-triangular bases: n = 2 gives (1, 0)(0, 2), (1, 1)(0, 2) and (2, 0)(0,
        // 1).
        for (int p = 1; p <= n; p++) {
            if (n % p != 0) {
                continue;
            }

            for (int q = 0; q < n / p; q++) {
                supercells.add(reduce(new int[][] { { p, q }, { 0, n / p } }, lattice));
            }
        }

        return supercells;
    }

    /**
     * Gauss-Lagrange reduction: keep u the shorter, subtract round(rate) u from v until |u . v| /
     * |u|^2 is at most 0.5. In a square lattice, (1, 0)(3, 1) becomes (1, 0)(0, 1).
     */
    private static int[][] reduce(int[][] m, double[][] lattice) {
        int[] u = m[0];
        int[] v = m[1];
        while (true) {
            if (length2(v, lattice) < length2(u, lattice)) {
                int[] w = u;
                u = v;
                v = w;
            }

            double[] vecU = mult(u, lattice);
            double[] vecV = mult(v, lattice);
            double rate = (vecU[0] * vecV[0] + vecU[1] * vecV[1]) / length2(u, lattice);
            if (Math.abs(rate) <= 0.5 + FRAC_EPS) {
                break;
            }

            int k = (int) Math.round(rate);
            v = new int[] { v[0] - k * u[0], v[1] - k * u[1] };
        }

        // Flipping v keeps the determinant positive, so a reduced basis has the same orientation
        // and cell count.
        if (det(new int[][] { u, v }) < 0) {
            v = new int[] { -v[0], -v[1] };
        }

        return new int[][] { u, v };
    }

    /**
     * @return the largest |s - 1| of the principal stretches s of the deformation F carrying the
     *         rows of vectors2 onto those of vectors1 (vectors2 F = vectors1)
     */
    private static double getStrain(double[][] vectors1, double[][] vectors2) {
        double det2 = det(vectors2);
        // The inverse of vectors2, so f = inverse(vectors2) vectors1 carries vectors2 onto
        // vectors1.
        double[][] inv2 = { { vectors2[1][1] / det2, -vectors2[0][1] / det2 }, { -vectors2[1][0] / det2, vectors2[0][0] / det2 } };
        double[][] f = mult(inv2, vectors1);
        double g00 = f[0][0] * f[0][0] + f[0][1] * f[0][1];
        double g11 = f[1][0] * f[1][0] + f[1][1] * f[1][1];
        double g01 = f[0][0] * f[1][0] + f[0][1] * f[1][1];
        // mean +- diff are the eigenvalues of f f^T, the squared principal stretches. Example:
        // vectors2 the identity and vectors1 diag(1.02, 0.97) give stretches 1.02 and 0.97, hence
        // 0.03.
        double mean = 0.5 * (g00 + g11);
        double diff = Math.sqrt(0.25 * (g00 - g11) * (g00 - g11) + g01 * g01);
        // The max with 0 keeps rounding from giving the square root a tiny negative.
        return Math.max(Math.abs(Math.sqrt(mean + diff) - 1.0), Math.abs(Math.sqrt(Math.max(0.0, mean - diff)) - 1.0));
    }

    /**
     * @return the rows a, b of the slab's surface lattice in 2D: a along x, b above it
     */
    private static double[][] getPlaneLattice(Cell slab) {
        double[][] lattice = slab.copyLattice();
        double a = Math.sqrt(dot(lattice[0], lattice[0]));
        double bx = dot(lattice[1], lattice[0]) / a;
        double[] normal = cross(lattice[0], lattice[1]);
        // The height of b is |a x b| / |a|, so the determinant is the surface area: a = (3, 0, 0),
        // b = (1, 2, 0) give {{3, 0}, {1, 2}}.
        return new double[][] { { a, 0.0 }, { bx, Math.sqrt(dot(normal, normal)) / a } };
    }

    /**
     * @return copies of the slab's atoms repeated over the supercell, each moved to (fraction of
     *         the supercell's a, of its b, height above the slab's lowest atom)
     */
    private static List<Atom> listLayerAtoms(Cell slab, int[][] matrix) {
        double[][] lattice = slab.copyLattice();
        double[] normal = cross(lattice[0], lattice[1]);
        double norm = Math.sqrt(dot(normal, normal));
        Atom[] atoms = slab.listAtoms();

        // The lowest height along the normal, subtracted below so heights start at 0.
        double bottom = Double.POSITIVE_INFINITY;
        for (Atom atom : atoms) {
            bottom = Math.min(bottom, dot(atom.getPosition(), normal) / norm);
        }

        int[] min = new int[2];
        int[] max = new int[2];
        for (int i = 0; i < 2; i++) {
            // Covers every slab-cell image that can fall inside the supercell, with one extra
            // image on the lower side.
            min[i] = Math.min(0, matrix[0][i]) + Math.min(0, matrix[1][i]) - 1;
            max[i] = Math.max(0, matrix[0][i]) + Math.max(0, matrix[1][i]);
        }

        double det = det(matrix);
        List<Atom> layerAtoms = new ArrayList<Atom>();
        for (Atom atom : atoms) {
            double[] pos = atom.getPosition();
            double height = dot(pos, normal) / norm;
            // The height along the normal is removed first, so only the in-plane position is
            // converted.
            double[] frac = slab.convertToLatticePosition(pos[0] - height * normal[0] / norm, pos[1] - height * normal[1] / norm,
                    pos[2] - height * normal[2] / norm);
            // Wraps each fraction to [0, 1) within FRAC_EPS.
            frac[0] -= Math.floor(frac[0] + FRAC_EPS);
            frac[1] -= Math.floor(frac[1] + FRAC_EPS);

            for (int i = min[0]; i <= max[0]; i++) {
                for (int j = min[1]; j <= max[1]; j++) {
                    // Applies the inverse of the matrix to (frac + i, frac + j). With {{2, 0}, {0,
                    // 2}}, fractions (0.5, 0.25) and i = 1, j = 0, the result is (0.75, 0.125).
                    double fa = ((frac[0] + i) * matrix[1][1] - (frac[1] + j) * matrix[1][0]) / det;
                    double fb = (-(frac[0] + i) * matrix[0][1] + (frac[1] + j) * matrix[0][0]) / det;
                    // Keeps only the images inside the supercell, so each atom appears det times.
                    if (Math.floor(fa + FRAC_EPS) == 0.0 && Math.floor(fb + FRAC_EPS) == 0.0) {
                        Atom layerAtom = atom.copy();
                        // The copy no longer holds a real position: x and y are supercell
                        // fractions, z is the height.
                        layerAtom.moveTo(fa, fb, height - bottom);
                        layerAtoms.add(layerAtom);
                    }
                }
            }
        }

        return layerAtoms;
    }

    /**
     * @return the interface cell (a along x, c along z): the lower supercell at the bottom, the upper one
     *         (strained onto the lower one, shifted) the gap above it, the vacuum split below and
     *         above; null when a slab has no atoms
     */
    private static Cell createInterface(Cell lowerCell, Cell upperCell, int[][][] matrices, double gap, double[] shift, double vacuum) {
        List<Atom> lowers = listLayerAtoms(lowerCell, matrices[0]);
        List<Atom> uppers = listLayerAtoms(upperCell, matrices[1]);
        if (lowers.isEmpty() || uppers.isEmpty()) {
            return null;
        }

        // A negative vacuum counts as 0.
        vacuum = Math.max(0.0, vacuum);
        double lowerTop = getTop(lowers);
        double[][] plane = mult(matrices[0], getPlaneLattice(lowerCell));
        double length = Math.hypot(plane[0][0], plane[0][1]);
        // Rotates the lower plane so a lies along x; b becomes (a . b / |a|, det / |a|).
        plane = new double[][] { { length, 0.0 }, { (plane[0][0] * plane[1][0] + plane[0][1] * plane[1][1]) / length, det(plane) / length } };
        // Example: lower top 6, gap 2, upper top 5 and vacuum 10 give c = 23. The lower slab spans
        // z 5 to 11, the upper 13 to 18, and 5 of vacuum stays above.
        double[][] lattice = { { plane[0][0], plane[0][1], 0.0 }, { plane[1][0], plane[1][1], 0.0 },
                { 0.0, 0.0, lowerTop + gap + getTop(uppers) + vacuum } };

        Cell cell = null;
        try {
            cell = new Cell(lattice);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return null;
        }

        for (Atom atom : lowers) {
            addLayerAtom(cell, atom, plane, 0.0, 0.0, 0.5 * vacuum);
        }

        for (Atom atom : uppers) {
            // Upper fractions are laid on the lower plane's vectors; this is where the upper slab
            // is strained.
            addLayerAtom(cell, atom, plane, shift[0], shift[1], 0.5 * vacuum + lowerTop + gap);
        }

        return cell;
    }

    private static void addLayerAtom(Cell cell, Atom atom, double[][] plane, double shiftA, double shiftB, double zShift) {
        double fa = atom.getX() + shiftA;
        double fb = atom.getY() + shiftB;
        // The shifted fractions are wrapped back into the cell.
        fa -= Math.floor(fa + FRAC_EPS);
        fb -= Math.floor(fb + FRAC_EPS);
        // Converts the fractions to Cartesian coordinates with the plane and adds the listed copy
        // itself.
        atom.moveTo(fa * plane[0][0] + fb * plane[1][0], fa * plane[0][1] + fb * plane[1][1], atom.getZ() + zShift);
        cell.addAtom(atom);
    }

    private static double getTop(List<Atom> atoms) {
        // Starts at 0; the heights from listLayerAtoms are not below 0 anyway.
        double top = 0.0;
        for (Atom atom : atoms) {
            top = Math.max(top, atom.getZ());
        }

        return top;
    }

    private static double[] mult(int[] row, double[][] lattice) {
        return new double[] { row[0] * lattice[0][0] + row[1] * lattice[1][0], row[0] * lattice[0][1] + row[1] * lattice[1][1] };
    }

    private static double[][] mult(int[][] m, double[][] lattice) {
        return new double[][] { mult(m[0], lattice), mult(m[1], lattice) };
    }

    private static double[][] mult(double[][] m1, double[][] m2) {
        return new double[][] {
                { m1[0][0] * m2[0][0] + m1[0][1] * m2[1][0], m1[0][0] * m2[0][1] + m1[0][1] * m2[1][1] },
                { m1[1][0] * m2[0][0] + m1[1][1] * m2[1][0], m1[1][0] * m2[0][1] + m1[1][1] * m2[1][1] } };
    }

    private static double length2(int[] row, double[][] lattice) {
        double[] vector = mult(row, lattice);
        return vector[0] * vector[0] + vector[1] * vector[1];
    }

    private static int det(int[][] m) {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    private static double det(double[][] m) {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    private static double dot(double[] v1, double[] v2) {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
    }

    private static double[] cross(double[] v1, double[] v2) {
        return new double[] { v1[1] * v2[2] - v1[2] * v2[1], v1[2] * v2[0] - v1[0] * v2[2], v1[0] * v2[1] - v1[1] * v2[0] };
    }
}
