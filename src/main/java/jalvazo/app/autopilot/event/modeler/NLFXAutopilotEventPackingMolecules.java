/*
 * Drives the modeler's molecule-packing tool from an autopilot script. A parser factory turns the
 * function's arguments into one Species, and later calls can be merged in with append. Four
 * operations then run in order: open the modeler's molecule tab and start packing; clear the
 * packing editor and look up a Cell for every species on a background thread; add all species to
 * the editor and pack them; press the viewer button. The second and third steps finish
 * asynchronously and report through the batch's restartBatchAutomatically, and the third relies on
 * the cells filled in by the second.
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
import jalvazo.app.project.editor.modeler.packmol.NLFXPackmolEditorController;
import jalvazo.app.project.editor.modeler.packmol.NLFXPackmolEditorDriver;
import jalvazo.atoms.model.Cell;
import jalvazo.com.str.SmartFromatter;

import java.util.ArrayList;
import java.util.List;

public final class NLFXAutopilotEventPackingMolecules extends NLFXAutopilotEventModeler {

    /**
     * Pause value carried by the result of the start step and by a successful packing result.
     */
    private static final long PAUSING_TIME = 1000;

    /**
     * Script function name the factory is registered under; it also prefixes every log line.
     */
    private static final String FUNCTION_NAME = "nanolabo_modeler_packing_molecules";

    /**
     * Species to pack, in order. It starts with one entry and grows through append; each entry's
     * cell is written by setPackingMolecules and read by runPackingMolecules.
     */
    private List<Species> speciesList;

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // Arguments are molecule, density, density-unit flag and an optional count. Returning null
        // rejects the call, which happens with fewer than three arguments or a blank molecule.
        parser.putEventFactory(FUNCTION_NAME, (p) -> {
            if (p == null || p.length < 3) {
                return null;
            }

            String molecule = parser.parseString(p[0]);
            molecule = molecule == null ? null : molecule.trim();
            if (molecule == null || molecule.isEmpty()) {
                return null;
            }

            Double density = parser.parseDouble(p[1]);
            // A non-positive density is treated as absent rather than rejected, so a script can
            // give only a count.
            if (density != null && density <= 0.0) {
                density = null;
            }

            // The unit flag is read only when a density survives. False stores the density
            // negated, which toString shows in M; true or an unreadable flag keeps it positive,
            // shown in g/cm3. Example: 0.5 with false is stored as -0.5 and prints as 0.50M.
            if (density != null) {
                Boolean densityUnit = parser.parseBoolean(p[2]);
                if (densityUnit != null && !densityUnit) {
                    density = -density;
                }
            }

            Integer numMolecules = null;
            // The count is optional; when present it wins over the density in runPackingMolecules.
            if (p.length > 3) {
                numMolecules = parser.parseInteger(p[3]);
            }

            return new NLFXAutopilotEventPackingMolecules(molecule, density, numMolecules);
        });
    }

    private NLFXAutopilotEventPackingMolecules(String molecule, Double density, Integer numMolecules) {
        super();

        this.speciesList = new ArrayList<>();

        this.speciesList.add(new Species(molecule, density, numMolecules));
    }

    /**
     * Appends another parsed event's species to this list. addAll copies references, so the same
     * Species objects are shared and cells resolved later are seen through both events; null or
     * empty input changes nothing.
     */
    public void append(NLFXAutopilotEventPackingMolecules event) {
        if (event == null) {
            return;
        }

        if (event.speciesList == null) {
            return;
        }

        if (event.speciesList.isEmpty()) {
            return;
        }

        this.speciesList.addAll(event.speciesList);
    }

    @Override
    public void stopOperations() {
        // nothing
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // Start step: failure stops the batch here, success carries PAUSING_TIME.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.startPackingMolecules(projectController), PAUSING_TIME);
        });

        // The set and run steps pass -1; their real outcome is delivered later by the lookup
        // thread or the packing callback through restartBatchAutomatically.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.setPackingMolecules(projectController), -1);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.runPackingMolecules(projectController, semiAuto), -1);
        });

        // In semi-automatic mode this step succeeds without pressing the viewer button; otherwise
        // endPackingMolecules decides the result.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(semiAuto ? true : this.endPackingMolecules(projectController));
        });
    }

    private boolean startPackingMolecules(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        // Builds a space-separated log label from each species' toString, e.g. a species (H2O, no
        // density, 10) gives "H2O NULL 10"; null entries are skipped, and an empty list logs NULL.
        String label = null;
        for (Species species : this.speciesList) {
            if (species == null) {
                continue;
            }

            if (label != null) {
                label = label + " ";
                label = label + species.toString();
            } else {
                label = species.toString();
            }
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) " + (label == null ? "NULL" : label));

        boolean ret = true;
        // The && chain stops at the first failure, so the modeler is not shown if the project
        // could not be.
        ret = ret && this.showProject(projectController);
        ret = ret && this.showModeler(projectController);

        if (!ret) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showMoleculeTab();

        return modelerDriver.startPackingMolecules();
    }

    /**
     * Returns true once the lookup thread has started; whether every species was resolved arrives
     * later through the batch.
     */
    private boolean setPackingMolecules(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (set)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // Proceeds only in the mode following MODELER, the same mode whose editor getPackmolDriver
        // looks up.
        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXPackmolEditorDriver packmolDriver = this.getPackmolDriver(projectController);
        if (packmolDriver == null) {
            return false;
        }

        // Molecules already in the editor are removed first, so the run step adds only this
        // event's species.
        if (!packmolDriver.clearMolecules()) {
            return false;
        }

        if (this.speciesList.isEmpty()) {
            return false;
        }

        // Read into a local so the thread uses the batch reference held at this moment.
        NLFXAutopilotBatch batch = this.batch;

        // The model lookup runs off the calling thread. The first null species or unresolved
        // molecule reports failure and stops, leaving later species without a cell.
        Thread thread = new Thread(() -> {
            for (Species species : speciesList) {
                if (species == null) {
                    if (batch != null) {
                        batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                    }
                    return;
                }

                NLFXAutopilotEventSetModel setModelEvent =
                        new NLFXAutopilotEventSetModel(species.molecule, false);

                // The cell stored here is what runPackingMolecules hands to the editor; a cell
                // still null there makes that step fail.
                species.cell = setModelEvent.searchModel();
                if (species.cell == null) {
                    if (batch != null) {
                        batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                    }
                    return;
                }
            }

            if (batch != null) {
                batch.restartBatchAutomatically(new NLFXAutopilotResult(true));
            }
        });

        thread.start();

        return true;
    }

    /**
     * Returns whether packing was started; the packing outcome itself is reported through the
     * callback below.
     */
    private boolean runPackingMolecules(NLFXProjectController projectController, boolean semiAuto) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

        if (!this.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXPackmolEditorDriver packmolDriver = this.getPackmolDriver(projectController);
        if (packmolDriver == null) {
            return false;
        }

        if (this.speciesList.isEmpty()) {
            return false;
        }

        // The amount is chosen in this order: a count, else the stored density with its sign, else
        // one copy when isSingleAtomOrIon accepts the molecule, else the two-argument addMolecule
        // with no amount. Example: (H2O, 1.0, 50) adds 50 molecules and ignores the density.
        for (Species species : this.speciesList) {
            if (species == null) {
                return false;
            }

            if (species.cell == null) {
                return false;
            }

            if (species.numMolecules != null) {
                if (!packmolDriver.addMolecule(species.cell, species.molecule, species.numMolecules)) {
                    return false;
                }
            } else if (species.density != null) {
                if (!packmolDriver.addMolecule(species.cell, species.molecule, species.density)) {
                    return false;
                }
            } else {
                if (NLFXAutopilotEventSetModel.isSingleAtomOrIon(species.molecule)) {
                    if (!packmolDriver.addMolecule(species.cell, species.molecule, 1)) {
                        return false;
                    }
                } else {
                    if (!packmolDriver.addMolecule(species.cell, species.molecule)) {
                        return false;
                    }
                }
            }
        }

        NLFXAutopilotBatch batch = this.batch;

        return packmolDriver.packMolecules((packedResult) -> {
            // A missing, failed or stopped packing result reports failure to the batch.
            if (packedResult == null || !packedResult.isSucceeded() || packedResult.isStopped()) {
                if (batch != null) {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                }
                return;
            }

            if (batch != null) {
                // In semi-automatic mode the result carries a handler that switches the project
                // into or out of manual mode; otherwise no handler is attached.
                if (semiAuto) {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(true, PAUSING_TIME, (manualMode) -> {
                        this.changeToManualMode(projectController, manualMode);
                    }));
                } else {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(true, PAUSING_TIME, null));
                }
            }
        });
    }

    /**
     * Final step: checks that the project is shown and still in the mode after MODELER, then
     * returns the result of pressing the viewer button.
     */
    private boolean endPackingMolecules(NLFXProjectController projectController) {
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

        return projectController.pushViewerButton();
    }

    /**
     * Invoked by the semi-automatic handler with its flag. It passes the flag to isolateProject
     * and enhanceViewerButton, and only on entering manual mode shows instructions to edit and
     * press the arrow button.
     */
    private void changeToManualMode(NLFXProjectController projectController, boolean manualMode) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual) " + manualMode);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manualMode, projectController.getProject());
        }

        projectController.enhanceViewerButton(manualMode);
        if (manualMode) {
            this.showMessageForManualMode("Edit the model of Packing Molecules." + System.lineSeparator() +
                    "Press the button '\u2190' at the left-bottom, after you finish the modeling.");
        }
    }

    /**
     * Finds the packing driver through the editor controller registered for the mode after
     * MODELER; no controller, or one of another type, gives null.
     */
    private NLFXPackmolEditorDriver getPackmolDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        AppMode appMode = AppMode.MODELER;
        appMode = appMode.getNext();

        NLFXAppController appController = appMode == null ? null : projectController.getEditorController(appMode);
        if (appController != null && (appController instanceof NLFXPackmolEditorController)) {
            return ((NLFXPackmolEditorController) appController).getDriver();
        }

        return null;
    }

    /**
     * One species request: molecule, density and count come from the script, while cell starts
     * null and is filled by setPackingMolecules.
     */
    private static class Species {

        public String molecule;

        public Double density;

        public Integer numMolecules;

        public Cell cell;

        private Species(String molecule, Double density, Integer numMolecules) {
            super();

            this.cell = null;
            this.molecule = molecule;
            this.density = density;
            this.numMolecules = numMolecules;
        }

        private String strDouble(Double x) {
            if (x != null) {
                return SmartFromatter.formatDouble(x);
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

        /**
         * Log form: molecule, density and count separated by spaces, with NULL for each absent
         * value.
         */
        @Override
        public String toString() {
            return (this.molecule == null ? "NULL" : this.molecule) + " "
                    + (this.strDouble(this.density)) + " "
                    + (this.strInteger(this.numMolecules));
        }
    }

    /**
     * Joins each formatted species with ", " and ends with a period, e.g. "Packing Molecules:
     * H2O(#10), NaCl(0.50M)."; species that format to null are left out.
     */
    @Override
    public String toString() {
        String str = null;
        if (this.speciesList != null && !this.speciesList.isEmpty()) {
            for (Species species : this.speciesList) {
                String strSpecies = this.toString(species);
                if (strSpecies != null && !strSpecies.isEmpty()) {
                    if (str == null) {
                        str = strSpecies;
                    } else {
                        str = str + ", " + strSpecies;
                    }
                }
            }
        }

        if (str != null) {
            str = str + ".";
        } else {
            str = "no molecular species.";
        }

        return "Packing Molecules: " + str;
    }

    /**
     * Gives the molecule plus an optional amount in parentheses, or null for a missing or empty
     * molecule. Counts show as #N. Densities of at least 0.1 use two decimals, smaller ones
     * SmartFromatter; positive values get g/cm3, negative ones M with the sign dropped. A zero
     * density, or no amount at all, gives no parentheses.
     */
    private String toString(Species species) {
        if (species == null || species.molecule == null || species.molecule.isEmpty()) {
            return null;
        }

        String opt = null;
        if (species.numMolecules != null) {
            opt = "#" + species.numMolecules.toString();
        } else if (species.density != null) {
            if (species.density > 0.) {
                if (species.density >= 0.1) {
                    opt = String.format("%.2f", species.density) + "g/cm3";
                } else {
                    opt = SmartFromatter.formatDouble(species.density) + "g/cm3";
                }
            } else if (species.density < 0.) {
                if (-species.density >= 0.1) {
                    opt = String.format("%.2f", -species.density) + "M";
                } else {
                    opt = SmartFromatter.formatDouble(-species.density) + "M";
                }
            }
        }

        if (opt != null) {
            opt = "(" + opt + ")";
        } else {
            opt = "";
        }

        return species.molecule + opt;
    }
}
