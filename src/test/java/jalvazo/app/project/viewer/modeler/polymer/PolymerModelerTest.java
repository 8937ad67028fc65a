/*
 * Tests PolymerModeler's static chain building on small carbon molecules made here. buildChain
 * lays the monomers of a list end to end along one axis, repeats the whole list n times, and sizes
 * the other two axes as extent plus VACUUM; canBeMonomer reads the cell's MOLECULE property.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.com.math.Matrix3D;

class PolymerModelerTest {

    /**
     * Carbon atoms at consecutive xyz triples in a 10 A cube, with MOLECULE set so the cell passes
     * canBeMonomer.
     */
    static Cell molecule(double... xyz) throws Exception {
        Cell cell = new Cell(Matrix3D.unit(10.0));
        for (int i = 0; i < xyz.length; i += 3) {
            cell.addAtom(new Atom("C", xyz[i], xyz[i + 1], xyz[i + 2]));
        }
        cell.setProperty(CellProperty.MOLECULE, true);
        return cell;
    }

    /**
     * n repeats along the axis of the longest extent, each taking its length plus a bond; vacuum
     * across; a sequence of monomers repeats as a whole; only molecules are monomers.
     */
    @Test
    void buildsTheChainAlongTheLongestAxis() throws Exception {
        double bond = PolymerModeler.BOND_LENGTH;
        // Extents are 2.0 in x, 0.5 in y and 0 in z, so the chain runs along x.
        Cell monomer = molecule(1.0, 2.0, 3.0, 3.0, 2.5, 3.0);
        Cell chain = PolymerModeler.buildChain(List.of(monomer), 3);
        assertEquals(6, chain.numAtoms());
        double[][] lattice = chain.copyLattice();
        // a = 3 repeats * (2.0 extent + bond).
        assertArrayEquals(new double[] { 3 * (2.0 + bond), 0.0, 0.0 }, lattice[0], 1e-9);
        // b is the y extent 0.5 plus VACUUM; c is VACUUM alone, as the z extent is 0.
        assertArrayEquals(new double[] { 0.0, 0.5 + PolymerModeler.VACUUM, 0.0 }, lattice[1], 1e-9);
        assertArrayEquals(new double[] { 0.0, 0.0, PolymerModeler.VACUUM }, lattice[2], 1e-9);
        Atom[] atoms = chain.listAtoms();
        // The first atom sits half a bond from the origin, at 5.0 in y and z; the second is 2.0
        // further in x and 0.5 higher in y, as in the monomer.
        assertArrayEquals(new double[] { 0.5 * bond, 5.0, 5.0 }, atoms[0].getPosition(), 1e-9);
        assertArrayEquals(new double[] { 2.0 + 0.5 * bond, 5.5, 5.0 }, atoms[1].getPosition(), 1e-9);
        // The third atom starts the second repeat, one period 2.0 + bond after the first: 0.5 bond
        // + 2.0 + bond.
        assertArrayEquals(new double[] { 2.0 + 1.5 * bond, 5.0, 5.0 }, atoms[2].getPosition(), 1e-9);

        // Extent 4.0 along y only.
        Cell longY = molecule(0.0, 0.0, 0.0, 0.0, 4.0, 0.0);
        Cell sequence = PolymerModeler.buildChain(List.of(monomer, longY), 2);
        assertEquals(8, sequence.numAtoms());
        // The chain now runs along y: each repeat takes the y extents 0.5 + 4.0 plus a bond after
        // each monomer, times two repeats.
        assertEquals(2 * (0.5 + 4.0 + 2 * bond), sequence.getB(), 1e-9);
        // Across the chain a is the larger x extent 2.0 plus VACUUM.
        assertEquals(2.0 + PolymerModeler.VACUUM, sequence.getA(), 1e-9);
        // Zero repeats give null.
        assertNull(PolymerModeler.buildChain(List.of(monomer), 0));

        assertTrue(PolymerModeler.canBeMonomer(monomer));
        // Clearing MOLECULE on the same cell makes it no monomer.
        monomer.setProperty(CellProperty.MOLECULE, false);
        assertFalse(PolymerModeler.canBeMonomer(monomer));
    }
}
