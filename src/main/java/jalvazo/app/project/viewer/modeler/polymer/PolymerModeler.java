/*
 * Keeps a list of monomer copies and turns it into a chain cell with buildChain, a static method
 * that lays the monomers end to end along one Cartesian axis. Every change of the list calls
 * resetCell, which shows a single repeat that is not to be reflected. Only buildPolymer copies a
 * chain of the requested repeats into the working cell and marks it to be reflected. initialize
 * empties the list before the base class resets the working cell.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.atoms.model.property.CellProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Modeler of a polymer: a sequence of monomers (molecules), repeated along one axis into a chain
 * that is periodic along that axis. Until the chain is built, the working cell shows one repeat of
 * the sequence (or no atoms when it is empty).
 */
public class PolymerModeler extends ModelerBase {

    /**
     * Gap between two neighbouring monomers along the chain axis, in Angstrom.
     */
    public static final double BOND_LENGTH = 1.5;

    /**
     * Vacuum across the chain, in Angstrom.
     */
    public static final double VACUUM = 10.0;

    /**
     * The model the modeler was made on, kept so it can be tested and added as a monomer.
     */
    private Cell srcCell;

    /**
     * Copies made by addMonomer, so later edits of the source models don't change the sequence.
     */
    private List<Cell> monomers;

    public PolymerModeler(Cell srcCell) {
        super(srcCell);

        this.srcCell = srcCell;
        this.monomers = new ArrayList<Cell>();
        // The sequence is empty here, so the working cell keeps its lattice and loses its atoms.
        this.resetCell();
    }

    /**
     * A monomer is a cell flagged as a molecule that holds atoms.
     */
    public static boolean canBeMonomer(Cell cell) {
        return cell != null && cell.numAtoms() > 0 && cell.booleanProperty(CellProperty.MOLECULE);
    }

    /**
     * The Cartesian axis (0: x, 1: y, 2: z) of the chain: the one of the largest extent of the
     * monomers (the first on a tie).
     */
    private static int chainAxis(List<Cell> monomers) {
        int axis = 0;
        // Extents start at 0; when every monomer is a single atom, all extents stay 0 and the axis
        // is x.
        double[] extents = new double[3];
        for (Cell monomer : monomers) {
            double[][] bounds = bounds(monomer);
            for (int i = 0; i < 3; i++) {
                // Per axis, the widest monomer counts, not the sum of the monomers.
                extents[i] = Math.max(extents[i], bounds[1][i] - bounds[0][i]);
            }
        }

        // The strict comparison keeps the lower axis on a tie; for example, extents 4, 6 and 6
        // give y.
        for (int i = 1; i < 3; i++) {
            if (extents[i] > extents[axis]) {
                axis = i;
            }
        }

        return axis;
    }

    /**
     * @return {min, max} of the atoms' Cartesian positions
     */
    private static double[][] bounds(Cell cell) {
        // min starts at the largest double and max at its negative, so the first atom sets both.
        double[][] bounds = { { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE },
                { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE } };
        for (Atom atom : cell.listAtoms()) {
            double[] pos = atom.getPosition();
            for (int i = 0; i < 3; i++) {
                bounds[0][i] = Math.min(bounds[0][i], pos[i]);
                bounds[1][i] = Math.max(bounds[1][i], pos[i]);
            }
        }

        return bounds;
    }

    /**
     * The chain of numRepeats repeats of the sequence of monomers along chainAxis: each monomer
     * takes its length along the axis plus BOND_LENGTH, so the cell is numRepeats times the
     * sequence's spacing along the axis (periodic), and the largest width of the monomers plus
     * VACUUM across it, with the monomers centred across.
     * @return the chain, or null when there is no monomer or repeat
     */
    public static Cell buildChain(List<Cell> monomers, int numRepeats) {
        if (monomers == null || monomers.isEmpty() || numRepeats < 1) {
            return null;
        }

        int axis = chainAxis(monomers);
        List<double[][]> boundsList = new ArrayList<double[][]>();
        double[] sizes = new double[3];
        for (Cell monomer : monomers) {
            double[][] bounds = bounds(monomer);
            boundsList.add(bounds);
            for (int i = 0; i < 3; i++) {
                double extent = bounds[1][i] - bounds[0][i];
                // Along the axis the sizes add up, each monomer giving its extent plus one
                // BOND_LENGTH; across it, the widest extent plus VACUUM wins. Example: two
                // monomers with axis extents 3 and 4 give a sequence spacing of 3 + 1.5 + 4 + 1.5
                // = 10, so 5 repeats make a 50 Angstrom axis.
                sizes[i] = i == axis ? sizes[i] + extent + BOND_LENGTH : Math.max(sizes[i], extent + VACUUM);
            }
        }

        double[][] lattice = new double[3][3];
        for (int i = 0; i < 3; i++) {
            // The lattice is orthogonal; only the side along the axis is multiplied by numRepeats.
            lattice[i][i] = i == axis ? numRepeats * sizes[i] : sizes[i];
        }

        Cell chain = null;
        try {
            chain = new Cell(lattice);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return null;
        }

        double offset = 0.0;
        for (int n = 0; n < numRepeats; n++) {
            for (int m = 0; m < monomers.size(); m++) {
                double[][] bounds = boundsList.get(m);
                double[] shift = new double[3];
                for (int i = 0; i < 3; i++) {
                    // Along the axis, each monomer's low end is placed half a BOND_LENGTH past the
                    // running offset, so neighbours are one BOND_LENGTH apart, across the periodic
                    // boundary too. Across the axis, the centre of the bounds moves to the middle
                    // of the cell. Example: a first monomer with axis bounds 2 to 5 gets a shift
                    // of 0.75 - 2 = -1.25, so it spans 0.75 to 3.75.
                    shift[i] = i == axis ? offset + 0.5 * BOND_LENGTH - bounds[0][i] : 0.5 * (sizes[i] - bounds[0][i] - bounds[1][i]);
                }

                for (Atom atom : monomers.get(m).listAtoms()) {
                    // Each atom is copied and only the copy is moved.
                    Atom newAtom = atom.copy();
                    newAtom.moveTo(atom.getX() + shift[0], atom.getY() + shift[1], atom.getZ() + shift[2]);
                    chain.addAtom(newAtom);
                }

                // The offset runs on across repeats, so repeat n starts at n times the sequence
                // spacing.
                offset += bounds[1][axis] - bounds[0][axis] + BOND_LENGTH;
            }
        }

        return chain;
    }

    /**
     * @return true when the current model (the modeler's source cell) can be a monomer
     */
    public boolean canBeSelfMonomer() {
        return canBeMonomer(this.srcCell);
    }

    /**
     * Appends a copy of the cell to the sequence of monomers, if it can be a monomer.
     */
    public boolean addMonomer(Cell monomer) {
        if (!canBeMonomer(monomer)) {
            return false;
        }

        // A copy is stored, and the log counts from 1, so it shows the new monomer's place in the
        // sequence.
        this.monomers.add(monomer.copyCell());
        System.out.println("[Polymer] monomer " + this.monomers.size() + ": " + monomer.numAtoms() + " atoms");
        this.resetCell();
        return true;
    }

    /**
     * Appends the current model to the sequence of monomers.
     */
    public boolean addSelfMonomer() {
        return this.addMonomer(this.srcCell);
    }

    public void clearMonomers() {
        this.monomers.clear();
        this.resetCell();
    }

    /**
     * @return the sequence of monomers (the modeler's own cells), in a new list
     */
    public List<Cell> listMonomers() {
        return new ArrayList<Cell>(this.monomers);
    }

    /**
     * Makes the working cell the chain of numRepeats repeats of the sequence.
     * @return false when there is no monomer or repeat
     */
    public boolean buildPolymer(int numRepeats) {
        Cell chain = buildChain(this.monomers, numRepeats);
        if (chain == null) {
            return false;
        }

        // Copied into the existing working cell, which the modeler's atoms viewer shows, rather
        // than replacing that cell.
        chain.copyTo(this.getCell());
        System.out.println("[Polymer] chain of " + numRepeats + " repeats: " + chain.numAtoms() + " atoms");
        // Only a built chain is marked to be reflected; finishing without a build leaves the
        // project's cell alone.
        this.setToReflect(true);
        this.updateView();
        return true;
    }

    /**
     * Forgets the sequence of monomers and makes the working cell the source cell again.
     */
    @Override
    public void initialize() {
        this.monomers.clear();
        // The list is emptied before the base class resets, so a later addMonomer starts a new
        // sequence.
        super.initialize();
    }

    /**
     * Makes the working cell one repeat of the sequence, not to be reflected; with no monomer, it
     * keeps its lattice and loses its atoms.
     */
    public void resetCell() {
        // A single repeat, so the sequence's spacing and width are shown before the number of
        // repeats is chosen.
        Cell chain = buildChain(this.monomers, 1);
        if (chain != null) {
            chain.copyTo(this.getCell());
        } else {
            this.getCell().removeAllAtoms();
        }

        // A preview is never reflected; this also clears the flag of an earlier build whenever the
        // list changes.
        this.setToReflect(false);
        this.updateView();
    }
}
