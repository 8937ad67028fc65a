/*
 * Builds a supercell in place. build scales each lattice vector by its count and moves the
 * lattice. It then replaces the atoms with translated copies, one per cell of the na x nb x nc
 * grid. The original lattice and atom list are taken before the cell changes, because the shifts
 * and the copies are made from them.
 */
package jalvazo.app.project.viewer.modeler.supercell;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.com.math.Matrix3D;

/**
 * Repeats a cell na x nb x nc times along a, b and c, in place.
 */
public class SuperCellBuilder {

    private Cell cell;

    public SuperCellBuilder(Cell cell) {
        this.cell = cell;
    }

    /**
     * Replaces the cell's lattice by (na a, nb b, nc c) and its atoms by all their images.
     * @return false when there is no cell or a count is below 1 (the cell is unchanged)
     */
    public boolean build(int na, int nb, int nc) {
        if (this.cell == null || na < 1 || nb < 1 || nc < 1) {
            return false;
        }

        double[][] lattice = this.cell.copyLattice();
        double[][] superLattice = this.cell.copyLattice();
        int[] counts = { na, nb, nc };
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                superLattice[i][j] *= counts[i];
            }
        }

        // Listed before the lattice moves and before the atoms are cleared, since the copies come
        // from this list.
        Atom[] atoms = this.cell.listAtoms();
        try {
            // If the new volume is zero, the error is printed and false is returned before any
            // atom is removed.
            this.cell.moveLattice(superLattice, Cell.KEEP_ATOMS);
        } catch (ZeroVolumCellException e) {
            e.printStackTrace();
            return false;
        }

        this.cell.removeAllAtoms();
        for (int ia = 0; ia < na; ia++) {
            for (int ib = 0; ib < nb; ib++) {
                for (int ic = 0; ic < nc; ic++) {
                    // Shifts use the original lattice: ia = 1 moves an atom by one old a, not by
                    // the new na a.
                    double[] shift = Matrix3D.mult(new double[] { ia, ib, ic }, lattice);
                    for (Atom atom : atoms) {
                        Atom image = atom.copy();
                        image.moveTo(atom.getX() + shift[0], atom.getY() + shift[1], atom.getZ() + shift[2]);
                        // The cell ends with na * nb * nc times the atoms: 2 x 2 x 1 of 3 atoms
                        // gives 12.
                        this.cell.addAtom(image);
                    }
                }
            }
        }

        return true;
    }
}
