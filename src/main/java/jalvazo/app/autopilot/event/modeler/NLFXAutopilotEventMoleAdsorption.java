/*
 * Turns an autopilot command into an event that puts an adsorbate onto the current slab model.
 * initializeOperations queues four steps that run in order: open the slab tab and start the
 * adsorption editor, run the editor's adsorption, fall back to physical placement when the editor
 * reports UNKNOWN_MOLECULE, then push the viewer button to finish. The physicalAdsorption flag
 * carries the outcome of the second step into the third and fourth. Physical placement looks up
 * the molecule model on a background thread. On the JavaFX thread it then aligns the molecule by
 * its inertia axes, enlarges the cell and lays the molecule above the highest slab atom, reporting
 * back through batch.restartBatchAutomatically.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilotBatch;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.app.project.editor.modeler.adsorption.AdsorptionResult;
import jalvazo.app.project.editor.modeler.adsorption.NLFXAdsorptionEditorController;
import jalvazo.app.project.editor.modeler.adsorption.NLFXAdsorptionEditorDriver;
import jalvazo.app.project.viewer.modeler.supercell.SuperCellBuilder;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.math.Matrix3D;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

import javafx.application.Platform;

public final class NLFXAutopilotEventMoleAdsorption extends NLFXAutopilotEventModeler {

    private static final long PAUSING_TIME = 1000;

    /**
     * Gap in the cell's length units, used three times: as lateral margin when sizing the
     * supercell, as the height above the top slab atom, and twice more as vacuum padding on the c
     * axis.
     */
    private static final double PHYSICAL_ADSORPTION_LENGTH = 3.5;

    private static final String FUNCTION_NAME = "nanolabo_modeler_molecular_adsorption";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Arguments are adsorbate, atom name, site and rate, with an optional fifth count; the
        // factory returns null when fewer than four are given or when both adsorbate and atom name
        // are blank.
        parser.putEventFactory(FUNCTION_NAME, (String[] commands) -> {
            if (commands == null || commands.length < 4) {
                return null;
            }

            String adsorbate = parser.parseString(commands[0]);
            adsorbate = adsorbate == null ? null : adsorbate.trim();

            String atomName = parser.parseString(commands[1]);
            atomName = atomName == null ? null : atomName.trim();

            boolean noneAdsorbate = adsorbate == null || adsorbate.isEmpty();
            boolean noneAtomName = atomName == null || atomName.isEmpty();
            if (noneAdsorbate && noneAtomName) {
                return null;
            }

            // Site and rate are not checked here; a null rate simply leads runMolecularAdsorption
            // to choose another overload.
            String site = parser.parseString(commands[2]);

            Double rate = parser.parseDouble(commands[3]);

            Integer numAdsorbates = null;
            if (commands.length > 4) {
                numAdsorbates = parser.parseInteger(commands[4]);
            }

            return new NLFXAutopilotEventMoleAdsorption(adsorbate, atomName, site, rate, numAdsorbates);
        });
    }

    private String adsorbate;

    private String atomName;

    private String site;

    private Double rate;

    private Integer numAdsorbates;

    /**
     * Set only by the second operation, true only when the editor answered UNKNOWN_MOLECULE, and
     * read by the third and fourth operations.
     */
    private boolean physicalAdsorption;

    private NLFXAutopilotEventMoleAdsorption(String adsorbate, String atomName,
            String site, Double rate, Integer numAdsorbates) {

        super();

        this.adsorbate = adsorbate;
        this.atomName = atomName;
        this.site = site;
        this.rate = rate;
        this.numAdsorbates = numAdsorbates;

        this.physicalAdsorption = false;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.startMolecularAdsorption(projectController), PAUSING_TIME);
        });

        // On success in semi-auto mode the result carries a callback that toggles manual mode;
        // UNKNOWN_MOLECULE is reported as success so the batch proceeds to the physical-placement
        // step.
        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            AdsorptionResult result = this.runMolecularAdsorption(projectController);
            if (result == AdsorptionResult.SUCCESS) {
                this.physicalAdsorption = false;
                return new NLFXAutopilotResult(true, PAUSING_TIME,
                        semiAuto ? (boolean manual) -> this.changeToManualMode(projectController, manual) : null);

            } else if (result == AdsorptionResult.UNKNOWN_MOLECULE) {
                this.physicalAdsorption = true;
                return new NLFXAutopilotResult(true);

            } else {
                this.physicalAdsorption = false;
                return new NLFXAutopilotResult(false);
            }
        });

        // For physical placement the pause is -1 and the return value only says the search thread
        // started; the batch is resumed later from that thread through restartBatchAutomatically.
        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            if (this.physicalAdsorption) {
                return new NLFXAutopilotResult(this.runPhysicalAdsorption(projectController), -1);

            } else {
                return new NLFXAutopilotResult(true);
            }
        });

        // In semi-auto mode after a chemical adsorption this step just reports success, leaving
        // the editor open for the user, who finishes with the '←' button; otherwise it ends the
        // edit.
        operations.add((NLFXProjectController projectController, boolean semiAuto) ->
            new NLFXAutopilotResult(semiAuto && !this.physicalAdsorption ? true :
            this.endMolecularAdsorption(projectController)));
    }

    private boolean startMolecularAdsorption(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        // Null fields print as "*" for the strings and "NULL" for rate and count.
        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) "
                + (this.adsorbate == null ? "*" : this.adsorbate) + " "
                + (this.atomName == null ? "*" : this.atomName) + " "
                + (this.site == null ? "*" : this.site) + " "
                + this.strDouble(this.rate) + " " + this.strInteger(this.numAdsorbates));

        // The && chain keeps showModeler from running once showProject has failed.
        boolean shown = true;
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showSlabTab();

        return modelerDriver.startMolecularAdsorption();
    }

    private AdsorptionResult runMolecularAdsorption(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

        if (!this.showProject(projectController)) {
            return null;
        }

        // The adsorption editor lives in the mode after MODELER, the same mode getAdsorptionDriver
        // looks up; any other mode means the start step did not open it.
        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return null;
        }

        NLFXAdsorptionEditorDriver adsorptionDriver = this.getAdsorptionDriver(projectController);
        if (adsorptionDriver == null) {
            return null;
        }

        String adsorbate = this.adsorbate;
        String atomName = this.atomName;

        // A single atom or ion is sent as an atom name instead, with any text from '(' on removed,
        // e.g. "Na(+)" becomes "Na"; if the stripped name has no atomic number, or '(' is the
        // first character, the adsorbate is passed unchanged.
        if (adsorbate != null && !adsorbate.isEmpty() && NLFXAutopilotEventSetModel.isSingleAtomOrIon(adsorbate)) {
            String atomName2 = adsorbate;
            int index = atomName2.indexOf('(');
            if (index > 0) {
                atomName2 = atomName2.substring(0, index);
            }

            int atomNum = ElementUtil.getAtomicNumber(atomName2);
            if (atomNum > 0) {
                adsorbate = null;
                atomName = atomName2;
            }
        }

        // An explicit count takes precedence over a rate, and with neither the editor's default
        // amount is used.
        if (this.numAdsorbates != null) {
            return adsorptionDriver.runMolecularAdsorption(adsorbate, atomName, this.site,
                    this.numAdsorbates.intValue());

        } else if (this.rate != null) {
            return adsorptionDriver.runMolecularAdsorption(adsorbate, atomName, this.site,
                    this.rate.doubleValue());

        } else {
            return adsorptionDriver.runMolecularAdsorption(adsorbate, atomName, this.site);
        }
    }

    private boolean runPhysicalAdsorption(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        // The model search needs the adsorbate name, so an event given only an atom name cannot
        // fall back to physical placement.
        if (this.adsorbate == null || this.adsorbate.isEmpty()) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (physical-adsorption)");

        if (!this.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXAdsorptionEditorDriver adsorptionDriver = this.getAdsorptionDriver(projectController);
        if (adsorptionDriver == null) {
            return false;
        }

        // Viewer and cell are fetched on the calling thread and captured for the background work.
        AtomsViewer atomsViewer = adsorptionDriver.getAtomsViewer();
        if (atomsViewer == null) {
            return false;
        }

        Cell cell = adsorptionDriver.getCell();
        if (cell == null) {
            return false;
        }

        // searchModel runs off the JavaFX thread; the cell is then modified inside
        // Platform.runLater so edits happen on the application thread.
        NLFXAutopilotEventSetModel event = new NLFXAutopilotEventSetModel(this.adsorbate, false);
        NLFXAutopilotBatch batch = this.batch;

        Thread thread = new Thread(() -> {
            Cell molecule = event.searchModel();
            if (molecule == null) {
                if (batch != null) {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                }
                return;
            }

            Platform.runLater(() -> {
                boolean status = this.runPhysicalAdsorption(atomsViewer, cell, molecule);
                if (status) {
                    if (batch != null) {
                        batch.restartBatchAutomatically(new NLFXAutopilotResult(true, PAUSING_TIME));
                    }
                } else {
                    if (batch != null) {
                        batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                    }
                }
            });
        });
        thread.start();

        return true;
    }

    /**
     * Returns false after restoring the stored cell when supercell building fails, the lattice is
     * unusable or no named atom was added.
     */
    private boolean runPhysicalAdsorption(AtomsViewer atomsViewer, Cell cell, Cell molecule) {
        if (cell == null || molecule == null) {
            return false;
        }

        // rotateMolecule moves the molecule's atoms in place and returns its extents with the
        // smallest one on z.
        double[] molecularLen = this.rotateMolecule(molecule);
        if (molecularLen == null || molecularLen.length < 3) {
            return false;
        }

        // Stored before any change so every later failure path can call restoreCell.
        atomsViewer.storeCell();

        double xyLen = Math.max(molecularLen[0], molecularLen[1]);
        xyLen += PHYSICAL_ADSORPTION_LENGTH;

        double a = cell.getA();
        double b = cell.getB();

        // Repeats needed to fit the molecule plus margin: extents 6 and 4 give xyLen 6+3.5=9.5,
        // and with a=4 ceil(2.375)=3 so na=3; the +0.1 guards the cast against ceil results just
        // below an integer, and a non-positive length gives 1.
        int na = a > 0.0 ? (int) (Math.ceil(xyLen / a) + 0.1) : 1;
        int nb = b > 0.0 ? (int) (Math.ceil(xyLen / b) + 0.1) : 1;

        na = Math.max(na, 1);
        nb = Math.max(nb, 1);

        if (na > 1 || nb > 1) {
            SuperCellBuilder builder = new SuperCellBuilder(cell);
            if (!builder.build(na, nb, 1)) {
                atomsViewer.restoreCell();
                return false;
            }

            atomsViewer.setCellToCenter();
        }

        double zLen = molecularLen[2];

        // Starts at 0, so a slab lying wholly below z=0 is treated as topping out at 0.
        double zTop = 0.0;
        Atom[] slabAtoms = cell.listAtoms(true);
        if (slabAtoms != null && slabAtoms.length > 0) {
            for (Atom atom : slabAtoms) {
                if (atom != null) {
                    zTop = Math.max(zTop, atom.getZ());
                }
            }
        }

        double[][] lattice = cell.copyLattice();
        if (!Matrix3D.isAvailable(lattice)) {
            atomsViewer.restoreCell();
            return false;
        }

        // Only lengthens the c vector, scaling all three of its components so its z part becomes
        // d: zTop 10 and zLen 3 give d=20, and c=15 scales by 4/3; a failed move is printed and
        // placement continues.
        double c = lattice[2][2];
        double d = zTop + zLen + 2.0 * PHYSICAL_ADSORPTION_LENGTH;

        if (0.0 < c && c < d && Matrix3D.isAvailable(lattice)) {
            double scale = d / c;
            lattice[2][0] *= scale;
            lattice[2][1] *= scale;
            lattice[2][2] *= scale;

            try {
                cell.moveLattice(lattice, 2);
            } catch (ZeroVolumCellException e) {
                e.printStackTrace();
            }
        }

        // The molecule is centred over the midpoint of a+b, and its centroid (the origin after
        // rotateMolecule) is raised to zTop+3.5+zLen/2, e.g. 10+3.5+1.5=15.
        double x0 = 0.5 * (lattice[0][0] + lattice[1][0]);
        double y0 = 0.5 * (lattice[0][1] + lattice[1][1]);
        double z0 = zTop + 0.5 * zLen + PHYSICAL_ADSORPTION_LENGTH;

        // Atoms with empty names are skipped; if none remain the cell is restored and false is
        // returned.
        boolean hasAdsorbed = false;
        Atom[] molecularAtoms = molecule.listAtoms(true);
        if (molecularAtoms != null && molecularAtoms.length > 0) {
            for (Atom atom : molecularAtoms) {
                if (atom != null) {
                    String name = atom.getName();
                    if (name != null && !name.isEmpty()) {
                        hasAdsorbed = true;

                        double x = atom.getX() + x0;
                        double y = atom.getY() + y0;
                        double z = atom.getZ() + z0;

                        cell.addAtom(new Atom(name, x, y, z));
                    }
                }
            }
        }

        if (!hasAdsorbed) {
            atomsViewer.restoreCell();
            return false;
        }

        return true;
    }

    /**
     * Centres the molecule on its centroid, builds an inertia tensor with unit masses, rotates
     * onto the axes from Matrix3D.diagonalize, then permutes axes so the thinnest extent is on z;
     * null if no usable atoms or rotation.
     */
    private double[] rotateMolecule(Cell molecule) {
        if (molecule == null) {
            return null;
        }

        Atom[] atoms = molecule.listAtoms(true);
        if (atoms == null || atoms.length < 1) {
            return null;
        }

        int totAtoms = 0;
        double xMean = 0.0;
        double yMean = 0.0;
        double zMean = 0.0;
        // Indexed like atoms so the final loop can write each coordinate back to its own atom;
        // null slots mark null atoms.
        double[][] coords = new double[atoms.length][];

        for (int i = 0; i < atoms.length; i++) {
            Atom atom = atoms[i];
            if (atom == null) {
                coords[i] = null;
                continue;
            }

            double x = atom.getX();
            double y = atom.getY();
            double z = atom.getZ();

            coords[i] = new double[] { x, y, z };
            totAtoms++;
            xMean += x;
            yMean += y;
            zMean += z;
        }

        if (totAtoms < 1) {
            return null;
        }

        xMean /= totAtoms;
        yMean /= totAtoms;
        zMean /= totAtoms;

        for (double[] coord : coords) {
            if (coord == null || coord.length < 3) {
                continue;
            }

            coord[0] -= xMean;
            coord[1] -= yMean;
            coord[2] -= zMean;
        }

        double[][] moment = Matrix3D.zero();
        double[][] rotate = Matrix3D.unit();

        for (double[] coord : coords) {
            if (coord == null || coord.length < 3) {
                continue;
            }

            double x = coord[0];
            double y = coord[1];
            double z = coord[2];

            moment[0][0] += y * y + z * z;
            moment[0][1] += -x * y;
            moment[0][2] += -x * z;
            moment[1][0] += -y * x;
            moment[1][1] += x * x + z * z;
            moment[1][2] += -y * z;
            moment[2][0] += -z * x;
            moment[2][1] += -z * y;
            moment[2][2] += x * x + y * y;
        }

        Matrix3D.diagonalize(moment, rotate);

        if (!Matrix3D.isAvailable(rotate)) {
            return null;
        }

        // Each new coordinate j is the projection of the old position onto column j of rotate.
        for (double[] coord : coords) {
            if (coord == null || coord.length < 3) {
                continue;
            }

            double x = coord[0];
            double y = coord[1];
            double z = coord[2];

            coord[0] = x * rotate[0][0] + y * rotate[1][0] + z * rotate[2][0];
            coord[1] = x * rotate[0][1] + y * rotate[1][1] + z * rotate[2][1];
            coord[2] = x * rotate[0][2] + y * rotate[1][2] + z * rotate[2][2];
        }

        // Sentinels are safe because at least one coordinate exists once totAtoms is positive.
        double xMax = -1.0E+10;
        double xMin =  1.0E+10;
        double yMax = -1.0E+10;
        double yMin =  1.0E+10;
        double zMax = -1.0E+10;
        double zMin =  1.0E+10;

        for (double[] coord : coords) {
            if (coord == null || coord.length < 3) {
                continue;
            }

            double x = coord[0];
            double y = coord[1];
            double z = coord[2];

            xMax = Math.max(xMax, x);
            xMin = Math.min(xMin, x);
            yMax = Math.max(yMax, y);
            yMin = Math.min(yMin, y);
            zMax = Math.max(zMax, z);
            zMin = Math.min(zMin, z);
        }

        double xLen = xMax - xMin;
        double yLen = yMax - yMin;
        double zLen = zMax - zMin;

        // Chooses the smallest extent as new z: extents x=5, y=2, z=4 pick the second branch,
        // giving new x=old z (4), new y=old x (5), new z=old y (2); on ties x is tested first.
        int ix = 0;
        int iy = 1;
        int iz = 2;

        if (xLen <= yLen && xLen <= zLen) {
            ix = 1;
            iy = 2;
            iz = 0;

            double oldX = xLen;
            double oldY = yLen;
            double oldZ = zLen;

            xLen = oldY;
            yLen = oldZ;
            zLen = oldX;
        } else if (yLen <= xLen && yLen <= zLen) {
            ix = 2;
            iy = 0;
            iz = 1;

            double oldX = xLen;
            double oldY = yLen;
            double oldZ = zLen;

            xLen = oldZ;
            yLen = oldX;
            zLen = oldY;
        }

        for (int i = 0; i < atoms.length; i++) {
            Atom atom = atoms[i];
            if (atom == null) {
                continue;
            }

            double[] coord = coords[i];
            if (coord == null || coord.length < 3) {
                continue;
            }

            double x = coord[ix];
            double y = coord[iy];
            double z = coord[iz];
            atom.moveTo(x, y, z);
        }

        // Lengths are in the permuted order, matching the coordinates written back to the atoms.
        return new double[] { xLen, yLen, zLen };
    }

    private boolean endMolecularAdsorption(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

        if (!this.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        // Succeeds only while the adsorption editor's mode is still active, and returns the button
        // push's own result.
        return projectController.pushViewerButton();
    }

    /**
     * Isolates the project and highlights the viewer button when manual is true, undoing both when
     * false; the message tells the user how to finish.
     */
    private void changeToManualMode(NLFXProjectController projectController, boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual) " + manual);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manual, projectController.getProject());
        }
        projectController.enhanceViewerButton(manual);

        if (manual) {
            this.showMessageForManualMode(
                    "Edit the model of Molecular Adsorption." + System.lineSeparator() +
                    "Press the button '\u2190' at the left-bottom, after you finish the modeling.");
        }
    }

    /**
     * Returns null unless the editor controller for the mode after MODELER is an adsorption
     * editor.
     */
    private NLFXAdsorptionEditorDriver getAdsorptionDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        NLFXAppController appController = null;
        AppMode appMode = AppMode.MODELER;
        appMode = appMode.getNext();
        if (appMode != null) {
            appController = projectController.getEditorController(appMode);
        }

        if (appController == null || !(appController instanceof NLFXAdsorptionEditorController)) {
            return null;
        }

        return ((NLFXAdsorptionEditorController) appController).getDriver();
    }

    private String strDouble(Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    private String strInteger(Integer i) {
        if (i != null) {
            return i.toString();
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        String name = this.adsorbate;
        if (name == null || name.isEmpty()) {
            name = this.atomName;
        }
        if (name == null || name.isEmpty()) {
            name = "*";
        }

        // Example: adsorbate "CO", no site, rate 0.05 and no count give "Molecular Adsorption: CO
        // -> top (5.0%).", while rates below 1% use SmartFromatter instead of one decimal.
        String site = this.site == null ? null : this.site.toLowerCase();
        if (site == null || site.isEmpty()) {
            site = "top";
        }

        String opt = null;
        if (this.numAdsorbates != null) {
            opt = "#" + this.numAdsorbates.toString();
        } else if (this.rate != null) {
            double rate = this.rate * 100.0;
            if (rate >= 1.0) {
                opt = String.format("%.1f%%", rate);
            } else {
                opt = SmartFromatter.formatDouble(rate) + "%";
            }
        }

        if (opt != null) {
            opt = " (" + opt + ").";
        } else {
            opt = ".";
        }

        return "Molecular Adsorption: " + name + " -> " + site + opt;
    }
}
