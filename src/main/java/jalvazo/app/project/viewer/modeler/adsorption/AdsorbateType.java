/*
 * Holds the adsorbate molecules the adsorption editor offers, read once from a resource of XYZ
 * blocks, and makes single atoms by element on demand. values() loads lazily and caches an
 * unmodifiable list, and readTypes parses the blocks into it. listAtoms hands out copies, so
 * callers can move the atoms freely. The "Atom" entry carries no atoms, so placing it puts
 * nothing; a single atom to place comes from getAtom.
 */
package jalvazo.app.project.viewer.modeler.adsorption;

import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An adsorbate: a molecule and the atom it binds by, shown as "NH3 @N". The molecules come from
 * adsorbates.xyz beside this class: XYZ blocks whose comment line is the display name, the binding
 * atom first at the origin and the rest of the molecule above it (+z). The first entry of values()
 * is the single atom ("Atom"), whose element is chosen apart.
 */
public final class AdsorbateType {

    public static final String SINGLE_ATOM = "Atom";

    private static final String DATA_FILE = "adsorbates.xyz";

    /**
     * Null until the first call to values(), which is synchronized so the file is read only once.
     */
    private static List<AdsorbateType> types = null;

    private String displayName;

    private Atom[] atoms;

    private AdsorbateType(String displayName, Atom[] atoms) {
        this.displayName = displayName;
        this.atoms = atoms;
    }

    /**
     * @return the single-atom entry, then the molecules of the data file
     */
    public static synchronized List<AdsorbateType> values() {
        if (types == null) {
            List<AdsorbateType> list = new ArrayList<AdsorbateType>();
            list.add(new AdsorbateType(SINGLE_ATOM, new Atom[0]));
            try {
                readTypes(list);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            types = Collections.unmodifiableList(list);
        }

        return types;
    }

    private static void readTypes(List<AdsorbateType> list) throws IOException {
        InputStream stream = AdsorbateType.class.getResourceAsStream(DATA_FILE);
        if (stream == null) {
            throw new IOException("no data: " + DATA_FILE);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                // A block starts with its atom count. Text that is not a number throws
                // NumberFormatException, which ends the reading.
                Atom[] atoms = new Atom[Integer.parseInt(line)];
                // A block cut short by the end of the file makes readLine return null. The
                // resulting NullPointerException is also caught in values().
                String name = reader.readLine().trim();
                for (int i = 0; i < atoms.length; i++) {
                    // Each atom line is the element followed by x, y and z, split on whitespace.
                    // Any further columns are ignored.
                    String[] words = reader.readLine().trim().split("\\s+");
                    atoms[i] = new Atom(words[0], Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]));
                }
                list.add(new AdsorbateType(name, atoms));
            }
        }
    }

    /**
     * @return a single atom of the element ("o" and "O2-" give O), null when the element is unknown
     */
    public static AdsorbateType getAtom(String element) {
        // Going through the atomic number turns the symbol into the element's name.
        String name = ElementUtil.toElementName(ElementUtil.getAtomicNumber(element));
        if (name == null) {
            return null;
        }

        return new AdsorbateType(name, new Atom[] { new Atom(name, 0.0, 0.0, 0.0) });
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * @return copies of the atoms, the binding atom first at the origin
     */
    public Atom[] listAtoms() {
        // New copies are made on each call, because AdsorptionModeler moves them onto sites.
        // Moving the stored atoms would shift the template itself.
        Atom[] atoms = new Atom[this.atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = this.atoms[i].copy();
        }

        return atoms;
    }
}
