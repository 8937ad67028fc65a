/*
 * Edits a project's working cell with one pattern. Each public operation hands a lambda to
 * operate, which copies the cell and runs the lambda on it. On false or ZeroVolumCellException the
 * copy is put back; otherwise the copy is pushed for undo, the cell is flagged for reflecting and
 * the view is redrawn. Undo and redo move cells between two deques, skipping copies whose text
 * equals the current cell. Slider operations share a series name, so a drag records one undo. The
 * geometry helpers work in fractional coordinates, wrap into [0, 1) and compare positions with a
 * Cartesian tolerance.
 */
package jalvazo.app.project.viewer.modeler;

import jalvazo.app.project.viewer.modeler.slabvacuum.NLFXSlabVacuumDialog;
import jalvazo.app.project.viewer.modeler.supercell.SuperCellBuilder;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import jalvazo.spacegroup.SpaceGroup;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * The main modeler of a project: operations on the working cell, each recorded for undo (a copy
 * of the cell before it) and redrawn. Reflecting writes the working cell into the project's model
 * and saves it.
 */
public class Modeler extends ModelerBase implements AtomsViewer.CellStore {

    /**
     * Series names: while operate keeps receiving the same name, only the first backup is
     * recorded, so one undo goes back to before the whole drag.
     */
    private static final String SERIES_TRANSLATION = "translation";

    private static final String SERIES_VACUUM = "vacuum";

    /**
     * A tolerance in fractional units: wrap turns values this close below 1 into 0, and
     * buildSuperLattice uses it at the cell faces.
     */
    private static final double FRAC_EPS = 1.0e-8;

    /**
     * A Cartesian distance below which two positions count as one site, and below which a
     * candidate slab vector counts as zero.
     */
    private static final double DIST_TOL = 1.0e-2;

    /**
     * A relative tolerance on lengths, cosines and the sqrt(3) ratio, used to recognize hexagonal
     * and orthorhombic cells.
     */
    private static final double RATIO_TOL = 1.0e-2;

    /**
     * A relative tolerance used to match a candidate vector's in-plane area to the primitive area
     * in primitiveSlab.
     */
    private static final double AREA_TOL = 1.0e-3;

    private static final double SQRT3 = Math.sqrt(3.0);

    /**
     * an operation on the working cell; false (or an exception) leaves the cell as it was.
     */
    @FunctionalInterface
    private static interface Operation {
        public abstract boolean operate(Cell cell) throws ZeroVolumCellException;
    }

    private Project project;

    /**
     * Stacks of full cell copies, used through push, pop, peek and poll at the head. Every newly
     * recorded step clears the redo stack.
     */
    private Deque<Cell> undoCells;

    private Deque<Cell> redoCells;

    /**
     * The series of the last recorded step. Undo, redo, restoreCell and opening the vacuum dialog
     * clear it, so the next slider step records anew.
     */
    private String series;

    private Runnable onUpdated;

    /**
     * Kept so that a second call can hand back the dialog already showing instead of opening
     * another.
     */
    private NLFXSlabVacuumDialog slabVacuumDialog;

    public Modeler(Project project) {
        super(project == null ? null : project.getCell());

        this.project = project;
        this.undoCells = new ArrayDeque<Cell>();
        this.redoCells = new ArrayDeque<Cell>();
        this.series = null;
        this.onUpdated = null;
        this.slabVacuumDialog = null;
    }

    /**
     * The callback runs after every redraw, i.e. after every change of the working cell.
     */
    public void setOnUpdated(Runnable onUpdated) {
        this.onUpdated = onUpdated;
    }

    /**
     * What the viewer stores and restores is one step of the undo.
     */
    @Override
    public void setAtomsViewer(AtomsViewer atomsViewer) {
        super.setAtomsViewer(atomsViewer);

        if (atomsViewer != null) {
            atomsViewer.setCellStore(this);
        }
    }

    @Override
    protected void updateView() {
        super.updateView();

        // Every successful operation, undo, redo and restore ends here, so onUpdated hears of each
        // change once.
        if (this.onUpdated != null) {
            this.onUpdated.run();
        }
    }

    /**
     * Writes the working cell into the project's model and saves the project.
     */
    @Override
    public void reflect() {
        super.reflect();

        try {
            // A failed save is only printed; reflect still returns normally.
            this.project.saveCell();
            System.out.println("[Modeler] the model is reflected into " + this.project.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the working cell the project's model again; it can be undone.
     */
    @Override
    public void initialize() {
        // The copy is taken before super.initialize changes the working cell, so undo can bring
        // back the edited cell.
        Cell backup = this.getCell().copyCell();
        super.initialize();
        // Recorded with no series, so it always becomes its own undo step and clears redo.
        this.record(null, backup);
    }

    /**
     * Keeps a copy of the working cell for undo, before something else (an extended modeler or
     * the Autopilot) writes into it.
     */
    @Override
    public void storeCell() {
        this.record(null, this.getCell().copyCell());
    }

    /**
     * Takes back the step that storeCell kept last, when the writing changed nothing or failed.
     */
    @Override
    public void restoreCell() {
        // poll takes the head, which is the copy storeCell pushed last; with nothing stored it
        // returns null and nothing changes. Nothing is pushed onto redo.
        Cell backup = this.undoCells.poll();
        if (backup == null) {
            return;
        }

        // copyTo writes into the working cell object rather than replacing it.
        backup.copyTo(this.getCell());
        this.series = null;
        this.updateView();
    }

    /**
     * Keeps the copy for undo, unless it continues a series of the same live operation (a slider).
     */
    private void record(String series, Cell backup) {
        // For example, three translateCell calls in a row push one backup, the cell before the
        // first. A refineCell between them ends the series, since its series is null.
        if (series == null || !series.equals(this.series)) {
            this.undoCells.push(backup);
            this.redoCells.clear();
        }

        // A null series also resets the current one, so the next series step always records.
        this.series = series;
    }

    private boolean operate(String series, Operation operation) {
        Cell cell = this.getCell();
        // The backup comes before the lambda, because operations change the cell in place and may
        // fail part way.
        Cell backup = cell.copyCell();

        boolean status = false;
        try {
            status = operation.operate(cell);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            status = false;
        }

        // A failed operation leaves no trace: the cell is put back, nothing is recorded, the view
        // is not redrawn, and the current series continues.
        if (!status) {
            backup.copyTo(cell);
            return false;
        }

        this.record(series, backup);
        this.setToReflect(true);
        this.updateView();
        return true;
    }

    public boolean undo() {
        return this.step(this.undoCells, this.redoCells);
    }

    public boolean redo() {
        return this.step(this.redoCells, this.undoCells);
    }

    /**
     * Takes the latest copy that differs from the working cell, and keeps the working cell for
     * the way back.
     */
    private boolean step(Deque<Cell> fromCells, Deque<Cell> toCells) {
        Cell cell = this.getCell();
        String text = toText(cell);
        // Copies equal to the current cell are dropped, such as the one kept by a storeCell whose
        // writing changed nothing. This way each undo or redo visibly changes the cell.
        while (!fromCells.isEmpty() && text.equals(toText(fromCells.peek()))) {
            fromCells.pop();
        }

        if (fromCells.isEmpty()) {
            return false;
        }

        // The current cell goes onto the other stack first, so a redo after an undo comes back to
        // it.
        toCells.push(cell.copyCell());
        fromCells.pop().copyTo(cell);
        // Ends any series, so a slider step after an undo records its own step.
        this.series = null;
        this.setToReflect(true);
        this.updateView();
        return true;
    }

    /**
     * Moves every atom by (da, db, dc) in fractional coordinates, wrapped into the cell. Steps of
     * a slider in a row make one undo.
     */
    public boolean translateCell(double da, double db, double dc) {
        return this.operate(SERIES_TRANSLATION, cell -> {
            // Each atom is shifted in fractional coordinates and wrapped; for example, a = 0.9
            // with da = 0.2 gives 1.1, which wraps to 0.1.
            for (Atom atom : cell.listAtoms()) {
                double[] frac = cell.convertToLatticePosition(atom.getX(), atom.getY(), atom.getZ());
                moveAtom(cell, atom, frac[0] + da, frac[1] + db, frac[2] + dc);
            }
            return true;
        });
    }

    public boolean superCell(int na, int nb, int nc) {
        // The builder's boolean result decides whether operate keeps the changed cell or puts the
        // copy back.
        return this.operate(null, cell -> new SuperCellBuilder(cell).build(na, nb, nc));
    }

    /**
     * The new lattice vectors are the rows of matrix times the old ones; the atoms fill it.
     */
    public boolean superLattice(int[][] matrix) {
        // A matrix that Matrix3D.isAvailable rejects returns false before operate runs, so nothing
        // is copied or recorded.
        if (!Matrix3D.isAvailable(matrix)) {
            return false;
        }

        return this.operate(null, cell -> buildSuperLattice(cell, matrix));
    }

    /**
     * The axis (0, 1, 2 = a, b, c) turns the other way; the atoms stay, wrapped into the cell.
     */
    public boolean invertAxis(int axis) {
        if (axis < 0 || axis > 2) {
            return false;
        }

        return this.operate(null, cell -> {
            double[][] lattice = cell.copyLattice();
            for (int i = 0; i < 3; i++) {
                // Negating one lattice vector reverses that axis. The atoms keep their Cartesian
                // positions, so their fractional coordinate on that axis becomes negative, and
                // wrapAtoms brings them back into [0, 1).
                lattice[axis][i] = -lattice[axis][i];
            }
            cell.moveLattice(lattice, Cell.KEEP_ATOMS);
            wrapAtoms(cell);
            return true;
        });
    }

    public boolean swapAxes(int axis1, int axis2) {
        if (axis1 < 0 || axis1 > 2 || axis2 < 0 || axis2 > 2 || axis1 == axis2) {
            return false;
        }

        return this.operate(null, cell -> {
            double[][] lattice = cell.copyLattice();
            // Swapping two vectors leaves the same parallelepiped, so fractional coordinates only
            // change places and no wrapping is needed.
            double[] vector = lattice[axis1];
            lattice[axis1] = lattice[axis2];
            lattice[axis2] = vector;
            cell.moveLattice(lattice, Cell.KEEP_ATOMS);
            return true;
        });
    }

    /**
     * @param withAtoms true: atoms follow the lattice; false: they keep their positions
     */
    public boolean setLatticeVectors(double[][] lattice, boolean withAtoms) {
        if (!Matrix3D.isAvailable(lattice)) {
            return false;
        }

        return this.operate(null, cell -> {
            cell.moveLattice(lattice, withAtoms ? Cell.MOVE_ATOMS : Cell.KEEP_ATOMS);
            return true;
        });
    }

    /**
     * Wraps every atom into the cell and removes atoms doubled at one position.
     */
    public boolean refineCell() {
        return this.operate(null, cell -> {
            refineAtoms(cell);
            return true;
        });
    }

    public boolean primitiveCell(double tolerance) {
        // SpaceGroup searches with the given tolerance. Its boolean result decides whether the
        // changed cell is kept, and standardCell and symmetricCell work the same way.
        return this.operate(null, cell -> new SpaceGroup(cell, tolerance).toPrimitiveCell());
    }

    public boolean standardCell(double tolerance) {
        return this.operate(null, cell -> new SpaceGroup(cell, tolerance).toStandardCell());
    }

    /**
     * The standard cell with the lattice and atoms symmetrized.
     */
    public boolean symmetricCell(double tolerance) {
        return this.operate(null, cell -> new SpaceGroup(cell, tolerance).toRefinedCell());
    }

    /**
     * A hexagonal cell (|a| = |b|, gamma 120 or 60 degrees) -> the orthorhombic cell (a, a + 2b, c)
     * or (a, 2b - a, c), with twice the atoms.
     */
    public boolean orthorhombicCell() {
        return this.operate(null, cell -> {
            double[][] lattice = cell.copyLattice();
            double a = norm(lattice[0]);
            double b = norm(lattice[1]);
            double cos = dot(lattice[0], lattice[1]) / (a * b);
            // |a| and |b| must agree to within 1 percent of |a|; cos is the cosine of gamma.
            if (Math.abs(a - b) > RATIO_TOL * a) {
                return false;
            }

            // A cosine near -0.5 (gamma 120) gives b' = a + 2b, one near 0.5 (gamma 60) gives b' =
            // 2b - a, and anything else is refused. With |a| = |b| = 1 at 120 degrees, a . (a +
            // 2b) = 1 - 1 = 0, and |a + 2b|^2 = 1 + 4 - 2 = 3.
            int sign = Math.abs(cos + 0.5) < RATIO_TOL ? 1 : (Math.abs(cos - 0.5) < RATIO_TOL ? -1 : 0);
            // The matrix has determinant 2, so buildSuperLattice doubles the number of atoms.
            return sign != 0 && buildSuperLattice(cell, new int[][] { { 1, 0, 0 }, { sign, 2, 0 }, { 0, 0, 1 } });
        });
    }

    /**
     * An orthorhombic cell (gamma 90 degrees, |b| / |a| or |a| / |b| = sqrt(3)) -> the hexagonal
     * cell, with half the atoms; false when the atoms do not halve.
     */
    public boolean hexagonalCell() {
        return this.operate(null, cell -> {
            double[][] lattice = cell.copyLattice();
            double a = norm(lattice[0]);
            double b = norm(lattice[1]);
            // Gamma must be 90 degrees, to within a cosine of 0.01.
            if (Math.abs(dot(lattice[0], lattice[1]) / (a * b)) > RATIO_TOL) {
                return false;
            }

            // longAxis is the index of the vector sqrt(3) times as long as the other: 1 for b, 0
            // for a, and -1 refuses the cell.
            int longAxis = Math.abs(b / a - SQRT3) < RATIO_TOL * SQRT3 ? 1 : (Math.abs(a / b - SQRT3) < RATIO_TOL * SQRT3 ? 0 : -1);
            if (longAxis < 0) {
                return false;
            }

            double[][] hexagonal = cell.copyLattice();
            for (int i = 0; i < 3; i++) {
                // The long vector L becomes (L - S) / 2, where S is the short one. For example, a
                // = (1, 0, 0) and b = (0, sqrt3, 0) give b' = (-0.5, sqrt3/2, 0), of length 1 and
                // at 120 degrees to a.
                hexagonal[longAxis][i] = 0.5 * (lattice[longAxis][i] - lattice[1 - longAxis][i]);
            }

            int natom = cell.numAtoms();
            cell.moveLattice(hexagonal, Cell.KEEP_ATOMS);
            // refineAtoms removes the atoms that now coincide. Exactly half must remain, meaning
            // every removed atom had a twin; otherwise operate puts the cell back.
            return 2 * refineAtoms(cell) == natom;
        });
    }

    /**
     * The smallest in-plane (a, b) cell of the slab, found from the translations along the plane
     * that map the atoms onto themselves; c is kept.
     */
    public boolean primitiveSlab() {
        return this.operate(null, cell -> {
            Atom[] atoms = cell.listAtoms();
            if (atoms.length < 1) {
                return false;
            }

            // Atom 0 is the reference: each atom with the same name gives a candidate in-plane
            // shift that would carry atom 0 onto it.
            double[] frac0 = cell.convertToLatticePosition(atoms[0].getX(), atoms[0].getY(), atoms[0].getZ());
            List<double[]> translations = new ArrayList<double[]>();
            translations.add(new double[] { 0.0, 0.0, 0.0 });
            for (Atom atom : atoms) {
                if (!Objects.equals(atom.getName(), atoms[0].getName())) {
                    continue;
                }

                double[] frac = cell.convertToLatticePosition(atom.getX(), atom.getY(), atom.getZ());
                // The in-plane parts are wrapped into [0, 1). The c part is left unwrapped, so the
                // next test can reject shifts that change the height.
                double[] trans = { wrap(frac[0] - frac0[0]), wrap(frac[1] - frac0[1]), frac[2] - frac0[2] };
                // Only shifts by a whole number of c are kept, and their c part is then set to
                // exactly 0.
                if (Math.abs(trans[2] - Math.rint(trans[2])) > FRAC_EPS) {
                    continue;
                }

                trans[2] = 0.0;
                boolean known = false;
                for (double[] translation : translations) {
                    // A candidate equal to a known shift up to a lattice vector is skipped, so
                    // each distinct shift is counted once.
                    known = known || isNear(cell, new double[] { trans[0] - translation[0], trans[1] - translation[1], 0.0 });
                }

                // A shift is kept only when it maps every atom onto an atom of its own name.
                if (!known && isTranslation(cell, atoms, trans)) {
                    translations.add(trans);
                }
            }

            // count is the number of distinct translations, including zero, which equals the
            // number of primitive cells in the a-b area. For example, a 2 x 2 surface cell gives
            // 4.
            int count = translations.size();
            if (count < 2) {
                System.out.println("[Modeler] the slab is already primitive.");
                return false;
            }

            List<double[]> vectors = new ArrayList<double[]>();
            for (double[] translation : translations) {
                // Each translation and its neighbouring images within ±1 give Cartesian
                // candidates; the zero vector is dropped through DIST_TOL.
                for (int i = -1; i <= 1; i++) {
                    for (int j = -1; j <= 1; j++) {
                        double[] vector = cell.convertToCartesianPosition(translation[0] + i, translation[1] + j, 0.0);
                        if (norm(vector) > DIST_TOL) {
                            vectors.add(vector);
                        }
                    }
                }
            }
            // Sorted by length, so vector1 is the shortest in-plane lattice translation.
            vectors.sort(Comparator.comparingDouble(vector -> norm(vector)));

            double[][] lattice = cell.copyLattice();
            // The primitive in-plane area is the current |a x b| divided by count.
            double area = norm(cross(lattice[0], lattice[1])) / count;
            double[] vector1 = vectors.get(0);
            double[] vector2 = null;
            for (double[] vector : vectors) {
                // vector2 is the shortest candidate that spans exactly that area with vector1.
                // This also excludes vectors parallel to vector1, whose area is 0.
                if (vector2 == null && Math.abs(norm(cross(vector1, vector)) - area) < AREA_TOL * area) {
                    vector2 = vector;
                }
            }

            if (vector2 == null) {
                return false;
            }

            // sign is -1 when (vector1, vector2, c) has the opposite handedness to the old
            // lattice; flipping vector2 then restores the old handedness.
            double sign = Math.signum(Matrix3D.determinant(lattice) * Matrix3D.determinant(new double[][] { vector1, vector2, lattice[2] }));
            for (int i = 0; i < 3; i++) {
                vector2[i] *= sign;
            }

            cell.moveLattice(new double[][] { vector1, vector2, lattice[2] }, Cell.KEEP_ATOMS);
            // For example, 16 atoms with count 4 must leave exactly 4 after refining, or the cell
            // is put back.
            return refineAtoms(cell) * count == atoms.length;
        });
    }

    /**
     * Mirrors the slab through the a-b plane; c is mirrored too and turned back up.
     */
    public boolean upsideDownSlab() {
        return this.operate(null, cell -> {
            double[][] lattice = cell.copyLattice();
            // The unit normal of the a-b plane. Each atom p is reflected through the plane through
            // the origin, to p - 2 (p . n) n.
            double[] normal = cross(lattice[0], lattice[1]);
            double length = norm(normal);
            for (int i = 0; i < 3; i++) {
                normal[i] /= length;
            }

            for (Atom atom : cell.listAtoms()) {
                double[] position = atom.getPosition();
                double height = dot(position, normal);
                atom.moveTo(position[0] - 2.0 * height * normal[0], position[1] - 2.0 * height * normal[1],
                        position[2] - 2.0 * height * normal[2]);
            }

            double height = dot(lattice[2], normal);
            for (int i = 0; i < 3; i++) {
                // c is mirrored and then negated, c' = 2 (c . n) n - c. Its height over the plane
                // stays the same, which keeps the sign of the lattice determinant, while its
                // in-plane part flips.
                lattice[2][i] = 2.0 * height * normal[i] - lattice[2][i];
            }

            cell.moveLattice(lattice, Cell.KEEP_ATOMS);
            // Atoms mirrored below the plane are wrapped back into the cell.
            wrapAtoms(cell);
            return true;
        });
    }

    /**
     * @return the vacuum below and above the slab along c (Angstrom), or null without atoms
     */
    public double[] getSlabVacuum() {
        Cell cell = this.getCell();
        if (cell.numAtoms() < 1) {
            return null;
        }

        // height is the cell's thickness perpendicular to a-b, so a span of fractional c times
        // height is a perpendicular distance.
        double height = height(cell.copyLattice());
        double[] range = slabRange(cell, new double[cell.numAtoms()]);
        // For example, height 20 and a slab from c = 0.1 to 0.6 give gap 20 x 0.5 = 10 and lower
        // 20 x 0.1 = 2, so the result is {2, 8}.
        double gap = height * (1.0 - (range[1] - range[0]));
        // Clamped so that lower stays between 0 and the gap, and the upper vacuum is never
        // negative.
        double lower = Math.max(0.0, Math.min(gap, height * range[0]));
        return new double[] { lower, gap - lower };
    }

    /**
     * Sets the vacuum below and above the slab (Angstrom): c is stretched along itself to the
     * slab's thickness plus both. Changes in a row make one undo.
     */
    public boolean setSlabVacuum(double lower, double upper) {
        return this.operate(SERIES_VACUUM, cell -> {
            Atom[] atoms = cell.listAtoms();
            if (atoms.length < 1) {
                return false;
            }

            double[][] lattice = cell.copyLattice();
            double height = height(lattice);
            double[] fracsC = new double[atoms.length];
            double[] range = slabRange(cell, fracsC);
            // For example, a slab 10 thick with lower 3 and upper 5 gives a new height of 18.
            double newHeight = (range[1] - range[0]) * height + lower + upper;

            // Fractional positions are read before the lattice changes, so the atoms keep their a
            // and b coordinates.
            double[][] fracs = new double[atoms.length][];
            for (int i = 0; i < atoms.length; i++) {
                fracs[i] = cell.convertToLatticePosition(atoms[i].getX(), atoms[i].getY(), atoms[i].getZ());
            }

            for (int i = 0; i < 3; i++) {
                // c is scaled along its own direction, so a and b stay the same and the height
                // changes by newHeight / height.
                lattice[2][i] *= newHeight / height;
            }
            cell.moveLattice(lattice, Cell.KEEP_ATOMS);

            for (int i = 0; i < atoms.length; i++) {
                // For example, with the slab bottom at 0.1, an atom at 0.35, height 20, lower 3
                // and newHeight 18, the new c is (3 + 0.25 x 20) / 18 = 0.444.
                double fracC = (lower + (fracsC[i] - range[0]) * height) / newHeight;
                double[] position = cell.convertToCartesianPosition(fracs[i][0], fracs[i][1], fracC);
                atoms[i].moveTo(position[0], position[1], position[2]);
            }
            return true;
        });
    }

    /**
     * Shows (without waiting) the dialog whose sliders set the slab's vacuum live.
     * @return the dialog, or null when the cell has no atoms
     */
    public NLFXSlabVacuumDialog showSlabVacuumDialog() {
        // A dialog that is still showing is returned as it is, so repeated calls do not stack
        // dialogs.
        if (this.slabVacuumDialog != null && this.slabVacuumDialog.isShowing()) {
            return this.slabVacuumDialog;
        }

        double[] vacuum = this.getSlabVacuum();
        if (vacuum == null) {
            return null;
        }

        // Clears the series, so the first slider change in this dialog records its own undo even
        // right after an earlier dialog's changes.
        this.series = null;
        this.slabVacuumDialog = new NLFXSlabVacuumDialog(this, vacuum[0], vacuum[1]);
        this.slabVacuumDialog.show();
        return this.slabVacuumDialog;
    }

    /**
     * Fills the lattice (matrix x old lattice) with every image of the atoms inside it.
     */
    private static boolean buildSuperLattice(Cell cell, int[][] matrix) throws ZeroVolumCellException {
        double[][] dmatrix = Matrix3D.zero();
        int[] lower = new int[3];
        int[] upper = new int[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                dmatrix[i][j] = matrix[i][j];
                // lower and upper add up the negative and positive entries of each column,
                // bounding which old-cell images the new cell can reach. For example,
                // {{1,0,0},{1,2,0},{0,0,1}} gives lower {0,0,0} and upper {2,2,1}.
                lower[j] += Math.min(0, matrix[i][j]);
                upper[j] += Math.max(0, matrix[i][j]);
            }
        }

        double[][] inverse = Matrix3D.invert(dmatrix);
        // A null inverse refuses the matrix before the cell is changed.
        if (inverse == null) {
            return false;
        }

        Atom[] atoms = cell.listAtoms();
        double[][] fracs = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) {
            // Fractional positions are read against the old lattice, before moveLattice changes
            // it.
            fracs[k] = cell.convertToLatticePosition(atoms[k].getX(), atoms[k].getY(), atoms[k].getZ());
        }

        cell.moveLattice(Matrix3D.mult(dmatrix, cell.copyLattice()), Cell.KEEP_ATOMS);
        // The original atoms are removed and copies are added back, one for each image inside the
        // new cell.
        cell.removeAllAtoms();

        for (int k = 0; k < atoms.length; k++) {
            // The loops reach one image past the bounds on each side, so images at the edges are
            // not missed.
            for (int n0 = lower[0] - 1; n0 <= upper[0]; n0++) {
                for (int n1 = lower[1] - 1; n1 <= upper[1]; n1++) {
                    for (int n2 = lower[2] - 1; n2 <= upper[2]; n2++) {
                        double[] image = { wrap(fracs[k][0]) + n0, wrap(fracs[k][1]) + n1, wrap(fracs[k][2]) + n2 };
                        // Multiplying the row vector by the inverse turns old fractional
                        // coordinates into new ones.
                        double[] frac = Matrix3D.mult(image, inverse);
                        // The half-open test keeps one copy of an atom on a face: a new coordinate
                        // of 0 passes, and the same site at 1 does not.
                        if (Arrays.stream(frac).allMatch(f -> f >= -FRAC_EPS && f < 1.0 - FRAC_EPS)) {
                            Atom atom = atoms[k].copy();
                            cell.addAtom(atom);
                            moveAtom(cell, atom, frac[0], frac[1], frac[2]);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Wraps the atoms into the cell and removes atoms of one name doubled at one position.
     * @return the number of atoms left
     */
    private static int refineAtoms(Cell cell) {
        wrapAtoms(cell);

        List<Atom> atoms = new ArrayList<Atom>();
        for (Atom atom : cell.listAtoms()) {
            // Each atom is compared only with the atoms already kept, so the first of a doubled
            // pair stays and the later ones are removed.
            if (hasAtom(cell, atoms.toArray(new Atom[0]), atom.getName(), atom.getPosition())) {
                cell.removeAtom(atom);
            } else {
                atoms.add(atom);
            }
        }

        // The count lets callers check for an expected reduction, as hexagonalCell and
        // primitiveSlab do.
        return cell.numAtoms();
    }

    /**
     * The cell as CIF text with every atom's fixed flags, which the CIF text leaves out.
     */
    private static String toText(Cell cell) {
        StringBuilder text = new StringBuilder(AtomsWriter.toCIF(cell));
        for (Atom atom : cell.listAtoms()) {
            // Appending the flags makes cells that differ only in fixed flags compare unequal in
            // step.
            text.append(atom.booleanProperty("fixedX")).append(atom.booleanProperty("fixedY")).append(atom.booleanProperty("fixedZ"));
        }

        return text.toString();
    }

    private static void wrapAtoms(Cell cell) {
        for (Atom atom : cell.listAtoms()) {
            double[] frac = cell.convertToLatticePosition(atom.getX(), atom.getY(), atom.getZ());
            moveAtom(cell, atom, frac[0], frac[1], frac[2]);
        }
    }

    /**
     * Moves the atom to the fractional position, wrapped into the cell.
     */
    private static void moveAtom(Cell cell, Atom atom, double a, double b, double c) {
        double[] position = cell.convertToCartesianPosition(wrap(a), wrap(b), wrap(c));
        atom.moveTo(position[0], position[1], position[2]);
    }

    private static double wrap(double frac) {
        double value = frac - Math.floor(frac);
        // For example, -0.25 gives 0.75, and both 1.0 and 0.999999999 give 0.
        return value > 1.0 - FRAC_EPS ? 0.0 : value;
    }

    /**
     * Whether one of the atoms with the name is at the position, or at a periodic image of it.
     */
    private static boolean hasAtom(Cell cell, Atom[] atoms, String name, double[] position) {
        for (Atom atom : atoms) {
            if (!Objects.equals(name, atom.getName())) {
                continue;
            }

            // The Cartesian difference is turned into fractional coordinates, so isNear can remove
            // whole lattice vectors and catch images across the cell boundary.
            if (isNear(cell, cell.convertToLatticePosition(position[0] - atom.getX(), position[1] - atom.getY(), position[2] - atom.getZ()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the fractional difference is (nearly) a lattice vector.
     */
    private static boolean isNear(Cell cell, double[] diff) {
        double[] frac = new double[3];
        for (int i = 0; i < 3; i++) {
            // rint removes the nearest whole number on each axis; for example, (0.998, 0.2,
            // -1.001) leaves (-0.002, 0.2, -0.001), which is then measured as a Cartesian length.
            frac[i] = diff[i] - Math.rint(diff[i]);
        }

        return norm(cell.convertToCartesianPosition(frac[0], frac[1], frac[2])) < DIST_TOL;
    }

    /**
     * Whether shifting every atom by the fractional translation lands on an atom of its name.
     */
    private static boolean isTranslation(Cell cell, Atom[] atoms, double[] translation) {
        double[] shift = cell.convertToCartesianPosition(translation[0], translation[1], translation[2]);
        for (Atom atom : atoms) {
            double[] position = { atom.getX() + shift[0], atom.getY() + shift[1], atom.getZ() + shift[2] };
            // A single atom without a partner is enough to reject the translation.
            if (!hasAtom(cell, atoms, atom.getName(), position)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fills fracsC with the atoms' fractional c, unwrapped so that the slab is in one piece (cut
     * at the widest gap).
     * @return the lowest and highest of them
     */
    private static double[] slabRange(Cell cell, double[] fracsC) {
        Atom[] atoms = cell.listAtoms();
        for (int i = 0; i < atoms.length; i++) {
            fracsC[i] = wrap(cell.convertToLatticePosition(atoms[i].getX(), atoms[i].getY(), atoms[i].getZ())[2]);
        }

        double[] sorted = fracsC.clone();
        Arrays.sort(sorted);
        double start = sorted[0];
        // The first candidate gap runs from the highest atom around to the lowest plus 1. A larger
        // gap inside moves the start to the atom above it.
        double gap = sorted[0] + 1.0 - sorted[sorted.length - 1];
        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i] - sorted[i - 1] > gap) {
                gap = sorted[i] - sorted[i - 1];
                // For example, fractions 0.05, 0.1 and 0.9 give a wrap-around gap of 0.15 and
                // inner gaps of 0.05 and 0.8, so the start becomes 0.9.
                start = sorted[i];
            }
        }

        double end = start;
        for (int i = 0; i < fracsC.length; i++) {
            // Atoms below the start are raised by 1; in that example 0.05 and 0.1 become 1.05 and
            // 1.1, and the range is {0.9, 1.1}.
            fracsC[i] += fracsC[i] < start ? 1.0 : 0.0;
            end = Math.max(end, fracsC[i]);
        }

        return new double[] { start, end };
    }

    /**
     * @return the height of the cell over the a-b plane
     */
    private static double height(double[][] lattice) {
        double[] normal = cross(lattice[0], lattice[1]);
        // The volume |c . (a x b)| divided by the base area |a x b|.
        return Math.abs(dot(lattice[2], normal)) / norm(normal);
    }

    private static double[] cross(double[] v1, double[] v2) {
        return new double[] { v1[1] * v2[2] - v1[2] * v2[1], v1[2] * v2[0] - v1[0] * v2[2], v1[0] * v2[1] - v1[1] * v2[0] };
    }

    private static double dot(double[] v1, double[] v2) {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
    }

    private static double norm(double[] v) {
        return Math.sqrt(dot(v, v));
    }
}
