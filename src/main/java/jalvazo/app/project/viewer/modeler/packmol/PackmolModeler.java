/*
 * Counts molecules from a density, keeps a list of species to pack, and runs the external packer
 * on a background thread to fill the working cell. packMolecules copies the cell and the species
 * list, then runPackmol writes an input file and xyz files into a temporary directory, starts the
 * process through startProcess and reads packed.xyz back. Back on the FX thread, the new atoms are
 * appended to the cell and the callback is called. stopPacking and startProcess share the process
 * and the stopping flag under the object's lock, so a stop that comes before the start keeps the
 * process from starting at all.
 */
package jalvazo.app.project.viewer.modeler.packmol;

import jalvazo.app.project.viewer.modeler.ModelerBase;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;

/**
 * Modeler of packing molecules: fills its working cell with the listed molecular species by
 * Packmol (the external program, "packmol" or the setting packmol_path), run asynchronously. The
 * atoms already in the cell stay where they are; the molecules keep TOLERANCE from every atom and
 * half of it from the faces of the cell, so they are apart across the faces too.
 */
public class PackmolModeler extends ModelerBase {

    /**
     * Written on the input's tolerance line, and halved for the distance from each face plane.
     */
    public static final double TOLERANCE = 2.0;

    /**
     * Per mole; used by both branches of countMolecules.
     */
    private static final double AVOGADRO = 6.02214076e23;

    /**
     * Key of the environment property that names the packer executable; without it the command is
     * plain "packmol".
     */
    private static final String PACKMOL_PATH = "packmol_path";

    /**
     * The end of a packing, given to its callback on the FX thread.
     */
    public static final class PackedResult {

        private boolean succeeded;

        private boolean stopped;

        private PackedResult(boolean succeeded, boolean stopped) {
            this.succeeded = succeeded;
            this.stopped = stopped;
        }

        public boolean isSucceeded() {
            return this.succeeded;
        }

        public boolean isStopped() {
            return this.stopped;
        }
    }

    public static interface OnPacked {
        public abstract void onPacked(PackedResult packedResult);
    }

    /**
     * One entry of the packing list: the molecule written as its own xyz file, the label shown by
     * listMolecules, and how many copies to place.
     */
    private static final class Species {

        private Cell molecule;

        private String name;

        private int count;
    }

    /**
     * Species in the order they were added; the index becomes the number in each molecule file's
     * name.
     */
    private List<Species> speciesList;

    /**
     * Set by packMolecules and cleared only in the runLater at the end of a job, so a second start
     * is refused while one runs.
     */
    private boolean packing;

    /**
     * Volatile because the packing thread reads it after the process ends, while stopPacking
     * writes it from another thread.
     */
    private volatile boolean stopping;

    /**
     * The running packer. It is null until startProcess starts it, and it stays null when a stop
     * came first.
     */
    private Process process;

    public PackmolModeler(Cell srcCell) {
        super(srcCell);

        this.speciesList = new ArrayList<Species>();
        this.packing = false;
        this.stopping = false;
        this.process = null;
    }

    /**
     * The number of molecules of molar mass (g/mol) in the volume (Angstrom^3), rounded: a positive
     * density in g/cm3 gives n = rho V N_A / M (1 Angstrom^3 = 1e-24 cm3); a negative one is a
     * concentration in mol/L, n = c V N_A 1e-27.
     */
    public static int countMolecules(double density, double volume, double molarMass) {
        // Example: water (M about 18.015) at 1.0 g/cm3 in a 20 x 20 x 20 cell (V = 8000) gives 1.0
        // x 8000 x 1e-24 x 6.022e23 / 18.015, about 267.4, rounded to 267. A density of -1.0 (1
        // mol/L) in the same volume gives 8000 x 6.022e23 x 1e-27, about 4.8, so 5. A density of
        // zero takes the second branch and gives 0.
        double count = density > 0.0 ? density * volume * 1.0e-24 * AVOGADRO / molarMass
                : -density * volume * AVOGADRO * 1.0e-27;
        return (int) Math.round(count);
    }

    /**
     * @return the molecules of the species at the density (see countMolecules) in the working cell
     */
    public int countMolecules(Cell molecule, double density) {
        // Sums the atomic mass of each atom that listAtoms(true) returns. The volume used is that
        // of the working cell, not of the molecule's own cell.
        double molarMass = 0.0;
        for (Atom atom : molecule.listAtoms(true)) {
            molarMass += ElementUtil.getAtomicMass(atom.getName());
        }

        return countMolecules(density, this.getCell().getVolume(), molarMass);
    }

    public void clearMolecules() {
        this.speciesList.clear();
    }

    /**
     * Lists count molecules of the species to pack; false when count < 1 or the molecule has no atom.
     */
    public boolean addMolecule(Cell molecule, String name, int count) {
        if (molecule == null || molecule.numAtoms() < 1 || count < 1) {
            return false;
        }

        Species species = new Species();
        species.molecule = molecule;
        // A null name is kept as empty text, so listMolecules never prints "null".
        species.name = name == null ? "" : name.trim();
        species.count = count;
        this.speciesList.add(species);
        return true;
    }

    /**
     * @return the species listed, as "name x count"
     */
    public List<String> listMolecules() {
        List<String> list = new ArrayList<String>();
        for (Species species : this.speciesList) {
            list.add(species.name + " x " + species.count);
        }

        return list;
    }

    public boolean isPacking() {
        return this.packing;
    }

    /**
     * Starts Packmol on the listed species; when it ends, the molecules packed are added to the
     * working cell and onPacked is called, both on the FX thread.
     * @return false when nothing is listed or a packing is running
     */
    public boolean packMolecules(OnPacked onPacked) {
        // A call made while a job runs returns false and leaves the running job untouched.
        if (this.packing || this.speciesList.isEmpty()) {
            return false;
        }

        System.out.println("[Packmol] start: " + this.listMolecules());
        // The flags are set before the thread starts. Any earlier process is forgotten, so
        // startProcess and stopPacking see only this run's process.
        this.packing = true;
        this.stopping = false;
        this.process = null;
        // The thread works on copies of the cell and of the list, so edits on the FX thread during
        // the run don't change what is written for the packer; the packed atoms still go into the
        // live cell at the end.
        Cell cell = this.getCell().copyCell();
        List<Species> speciesList = new ArrayList<Species>(this.speciesList);

        Thread thread = new Thread(() -> {
            List<Atom> atoms = null;
            File directory = null;
            // Any failure of the temporary directory, the files or the process leaves atoms null,
            // which the callback sees as not succeeded.
            try {
                directory = Environments.getTempFiles().createTemporaryDirectory();
                atoms = this.runPackmol(directory, cell, speciesList);
            } catch (IOException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }

            // The temporary directory is deleted whether or not the run worked, before the result
            // is handed to the FX thread.
            try {
                if (directory != null) {
                    FileTools.deleteAllFiles(directory, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            List<Atom> atoms_ = atoms;
            // The cell and the packing flag are changed only on the FX thread. The reflect flag is
            // raised only when atoms came back, so a failed or stopped run leaves the cell as it
            // was.
            Platform.runLater(() -> {
                this.packing = false;
                if (atoms_ != null) {
                    for (Atom atom : atoms_) {
                        this.getCell().addAtom(atom);
                    }
                    this.setToReflect(true);
                    this.updateView();
                }

                System.out.println("[Packmol] " + (atoms_ != null ? atoms_.size() + " atoms packed" : "not packed"));
                if (onPacked != null) {
                    // stopping is read here, so stopped is true whenever stopPacking ran during
                    // this job, even alongside succeeded.
                    onPacked.onPacked(new PackedResult(atoms_ != null, this.stopping));
                }
            });
        });

        // Daemon, so this thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * Kills the running Packmol; its result is stopped.
     */
    public synchronized void stopPacking() {
        // Outside a run there is nothing to stop, and the flag stays false.
        if (!this.packing) {
            return;
        }

        // The flag is set under the same lock as startProcess. Either the process already exists
        // and is destroyed here, or startProcess sees the flag and never starts it.
        this.stopping = true;
        if (this.process != null) {
            this.process.destroy();
        }
    }

    private synchronized void startProcess(ProcessBuilder builder) throws IOException {
        if (!this.stopping) {
            this.process = builder.start();
        }
    }

    /**
     * @return the atoms of the molecules packed, null when Packmol failed or was stopped
     */
    private List<Atom> runPackmol(File directory, Cell cell, List<Species> speciesList)
            throws IOException, InterruptedException {

        StringBuilder input = new StringBuilder();
        // Header of the input: the minimum distance, xyz as the type of every file, and the output
        // file that is read back below.
        input.append("tolerance ").append(TOLERANCE).append("\nfiletype xyz\noutput packed.xyz\n");
        // The existing atoms go in as one structure fixed at zero translation and rotation, so
        // they keep their positions; the reading loop below skips that many leading atoms of
        // packed.xyz.
        if (cell.numAtoms() > 0) {
            AtomsWriter.writeCell(cell, new File(directory, "fixed.xyz"));
            input.append("structure fixed.xyz\n  number 1\n  fixed 0. 0. 0. 0. 0. 0.\nend structure\n");
        }

        // the cell is the space between its three pairs of faces, each face moved in by half the
        // tolerance
        double[][] lattice = cell.copyLattice();
        StringBuilder planes = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // For axis i, normal is the cross product of the other two lattice vectors, which is
            // the normal of the face pair they span; height is its dot product with vector i, the
            // signed volume of the cell.
            double[] v1 = lattice[(i + 1) % 3];
            double[] v2 = lattice[(i + 2) % 3];
            double[] normal = { v1[1] * v2[2] - v1[2] * v2[1], v1[2] * v2[0] - v1[0] * v2[2], v1[0] * v2[1] - v1[1] * v2[0] };
            double height = normal[0] * lattice[i][0] + normal[1] * lattice[i][1] + normal[2] * lattice[i][2];
            // Giving norm the sign of height makes the unit normal point from the origin face
            // toward the opposite face, and height / norm is then the distance between the two
            // faces. Example: in a cubic cell of side 20, i = 0 gives normal (1, 0, 0) with "over
            // ... 1.0" and "below ... 19.0".
            double norm = Math.signum(height) * Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
            // Locale.ROOT keeps a point as the decimal sign, so the numbers don't come out with a
            // comma under other default locales.
            String plane = String.format(Locale.ROOT, " plane %.8f %.8f %.8f ", normal[0] / norm, normal[1] / norm, normal[2] / norm);
            planes.append("  over").append(plane).append(String.format(Locale.ROOT, "%.8f\n", 0.5 * TOLERANCE));
            planes.append("  below").append(plane).append(String.format(Locale.ROOT, "%.8f\n", height / norm - 0.5 * TOLERANCE));
        }

        // Every species gets the same six plane constraints, and its molecule file is named by its
        // list index.
        for (int i = 0; i < speciesList.size(); i++) {
            AtomsWriter.writeCell(speciesList.get(i).molecule, new File(directory, "molecule" + i + ".xyz"));
            input.append("structure molecule").append(i).append(".xyz\n  number ").append(speciesList.get(i).count)
                    .append("\n").append(planes).append("end structure\n");
        }

        File inputFile = new File(directory, "packmol.inp");
        Files.writeString(inputFile.toPath(), input.toString());

        ProcessBuilder builder = new ProcessBuilder(Environments.getProp().getProperty(PACKMOL_PATH, "packmol"));
        builder.directory(directory);
        // The packer reads its input from standard input and runs in the temporary directory, so
        // the relative file names in the input resolve there; its output and errors both go to
        // packmol.log.
        builder.redirectInput(inputFile);
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(directory, "packmol.log"));

        // If stopPacking came first, no process starts and process stays null, which gives null
        // below.
        this.startProcess(builder);
        // A nonzero exit code, or a stop that destroyed the process, also gives null; waitFor
        // blocks only this background thread.
        if (this.process == null || this.process.waitFor() != 0 || this.stopping) {
            return null;
        }

        List<Atom> atoms = new ArrayList<Atom>();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(directory, "packed.xyz")))) {
            // packed.xyz holds a count line, a comment line, then one "name x y z" line per atom.
            int natom = Integer.parseInt(reader.readLine().trim());
            reader.readLine();
            for (int i = 0; i < natom; i++) {
                String[] words = reader.readLine().trim().split("\\s+");
                // The first numAtoms lines are the fixed atoms already in the cell and are
                // skipped, so only the new molecules are returned.
                if (i >= cell.numAtoms()) {
                    atoms.add(new Atom(words[0], Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3])));
                }
            }
        }

        return atoms;
    }
}
