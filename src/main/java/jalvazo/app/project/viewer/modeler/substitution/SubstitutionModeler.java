/*
 * Chooses atoms of the working cell and renames them. listCandidates filters atoms by trimmed
 * name, countByRate turns a fraction into a count, pickAtoms spreads the count evenly over the
 * candidates, and rename writes the new name and refreshes the view. The rate form of substitute
 * counts the candidates first and then calls the count form, which lists them again with the same
 * filters.
 */
package jalvazo.app.project.viewer.modeler.substitution;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Modeler of the element substitution: renames atoms of one element (or of any, "*") to another
 * in its working cell. Which atoms change is a deterministic pick, spread evenly over the
 * candidates in cell order (see pickAtoms), so the same input always gives the same model. The
 * counting and picking rules are shared with the lattice defect.
 */
public class SubstitutionModeler extends ModelerBase {

    public static final String ANY_ELEMENT = "*";

    public SubstitutionModeler(Cell srcCell) {
        super(srcCell);
    }

    /**
     * The atoms whose trimmed name equals the element, in cell order. A null, blank or "*" element
     * means every atom with a name. Atoms named as the excluded name are left out.
     */
    public static Atom[] listCandidates(Cell cell, String element, String excluded) {
        if (cell == null) {
            return new Atom[0];
        }

        element = element == null ? null : element.trim();
        boolean anyElement = element == null || element.isEmpty() || ANY_ELEMENT.equals(element);
        excluded = excluded == null ? null : excluded.trim();

        List<Atom> candidates = new ArrayList<Atom>();
        // The pick depends on the order this listing gives, so the same cell yields the same
        // picks.
        for (Atom atom : cell.listAtoms(true)) {
            String name = atom == null ? null : atom.getName();
            name = name == null ? null : name.trim();
            // Unnamed atoms never count, even for "*". Comparing with a null excluded name is
            // always false, so null excludes nothing.
            if (name == null || name.isEmpty() || name.equals(excluded)) {
                continue;
            }

            if (anyElement || name.equals(element)) {
                candidates.add(atom);
            }
        }

        return candidates.toArray(new Atom[0]);
    }

    /**
     * The number of atoms for a fraction of numAtoms: rate * numAtoms rounded half up, kept within
     * [0, numAtoms]. e.g. 0.25 of 4 -> 1, 0.5 of 3 -> 2, 0.1 of 4 -> 0.
     */
    public static int countByRate(int numAtoms, double rate) {
        // Math.round rounds .5 up, so 0.5 of 3 = 1.5 gives 2. A negative rate clamps to 0, and a
        // rate above 1 clamps to numAtoms.
        long count = Math.round(rate * numAtoms);
        return (int) Math.max(0L, Math.min(numAtoms, count));
    }

    /**
     * Picks count of the atoms (at most all), spread evenly in their order: the i-th pick is
     * atoms[floor((i + 0.5) * n / count)] of n atoms, e.g. 2 of 4 -> atoms[1], atoms[3].
     */
    public static Atom[] pickAtoms(Atom[] atoms, int count) {
        if (atoms == null || count < 1) {
            return new Atom[0];
        }

        count = Math.min(count, atoms.length);
        Atom[] picked = new Atom[count];
        for (int i = 0; i < count; i++) {
            // The + 0.5 centers each pick in its share: 3 of 10 gives floor(1.67), floor(5) and
            // floor(8.33), that is atoms[1], atoms[5] and atoms[8]. The index stays below n
            // because (count - 0.5) / count < 1.
            picked[i] = atoms[(int) Math.floor((i + 0.5) * atoms.length / count)];
        }

        return picked;
    }

    /**
     * Renames numAtoms atoms of srcElem (null or "*": any element but dstElem) to dstElem.
     * @return the number of atoms renamed
     */
    public int substitute(String srcElem, String dstElem, int numAtoms) {
        // A null or blank target renames nothing and returns 0.
        dstElem = dstElem == null ? null : dstElem.trim();
        if (dstElem == null || dstElem.isEmpty()) {
            return 0;
        }

        // dstElem is passed as the excluded name, so atoms that already carry it are never
        // candidates.
        return this.rename(pickAtoms(listCandidates(this.getCell(), srcElem, dstElem), numAtoms), dstElem);
    }

    /**
     * Renames the fraction rate (countByRate) of the atoms of srcElem to dstElem.
     * @return the number of atoms renamed
     */
    public int substitute(String srcElem, String dstElem, double rate) {
        Atom[] candidates = listCandidates(this.getCell(), srcElem, dstElem);
        // The rate applies to the candidates only. With srcElem "*", a rate of 0.5 over 8 named
        // atoms, 2 of them already dstElem, renames 3.
        return this.substitute(srcElem, dstElem, countByRate(candidates.length, rate));
    }

    private int rename(Atom[] atoms, String name) {
        for (Atom atom : atoms) {
            atom.setName(name);
        }

        // The cell is marked to reflect and redrawn only when at least one atom changed.
        if (atoms.length > 0) {
            System.out.println("[Substitution] " + atoms.length + " atoms -> " + name);
            this.setToReflect(true);
            this.updateView();
        }

        return atoms.length;
    }
}
