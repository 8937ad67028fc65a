/*
 * Defines an autopilot event that loads an atomic model, named by a file path, a formula or a
 * database ID, into the project's modeler editor. The parser factory reads the name and an
 * optional boolean that picks a crystal search (true or missing) or a molecule search (false).
 * When the operation runs, it shows the project and the modeler, then searches on a background
 * thread. It tries a readable local file, then cached pool files, then a Materials Project or
 * PubChem lookup whose result is saved into the pool. The found cell is copied into the editor's
 * cell on the JavaFX thread, and the batch is restarted with the outcome.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.NLFXAutopilotBatch;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.exception.ZeroVolumCellException;
import jalvazo.atoms.reader.AtomsReader;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.env.Environments;
import jalvazo.com.math.Matrix3D;
import jalvazo.matfinder.matapi.MaterialData;
import jalvazo.matfinder.matapi.MaterialsAPI;
import jalvazo.matfinder.pubchem.ChemicalData;
import jalvazo.matfinder.pubchem.PubChem;
import jalvazo.spacegroup.SpaceGroup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

public final class NLFXAutopilotEventSetModel extends NLFXAutopilotEventModeler {

    /**
     * Used with find() to take the first digit run of an ID ("mp-149" gives 149), and with
     * matches() to test whether a whole query is digits only.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[0-9]+");
    /**
     * A one-letter phase prefix at the start of a formula, such as the "a-" in "a-Fe2O3".
     */
    private static final Pattern PHASE_PATTERN1 = Pattern.compile("^[a-z]-");
    /**
     * A parenthesised phase at the end of a formula, such as the "(rutile)" in "TiO2 (rutile)".
     */
    private static final Pattern PHASE_PATTERN2 = Pattern.compile("\\([a-zA-Z0-9 ]+\\)$");
    /**
     * One element symbol with an optional charge written as "3+", "(2-)", "++", "(--)" and
     * similar; isSingleAtomOrIon needs the whole name to match, so "Fe3+" passes but "Fe2O3" and
     * "Fe3" do not.
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("([A-Z][a-z]?)(\\d*[+-]|\\(\\d*[+-]\\)|[+]+|[-]+|\\([+]+\\)|\\([-]+\\))?");

    private static final String FUNCTION_NAME = "nanolabo_modeler_set_model";

    private static final String DIR_AUTOPILOT = "autopilot";
    private static final String DIR_MATERIALS_PROJECT = "materialsproject";
    private static final String DIR_PUBCHEM = "pubchem";

    /**
     * Names starting with this prefix are treated as material IDs, and cached crystal files must
     * start with it to pass the pool filter.
     */
    private static final String HEAD_MATERIALS_PROJECT = "mp-";
    /**
     * Names starting with this prefix are treated as PubChem IDs; cached molecule files carry the
     * same prefix.
     */
    private static final String HEAD_PUBCHEM = "pc-";

    /**
     * Holds either a path to a structure file or a name for the crystal or molecule search.
     */
    private String modelName;
    /**
     * True selects the crystal search in searchModel and false the molecule search.
     */
    private boolean modelType;

    /**
     * Returns true only when the trimmed name is a single element symbol with an optional charge,
     * for example "Cl-" or "Fe(3+)"; null or blank gives false. The symbol is not checked against
     * real elements here; searchModelOfMolecule does that by looking up the atomic number.
     */
    protected static boolean isSingleAtomOrIon(String modelName) {
        modelName = modelName == null ? null : modelName.trim();

        if (modelName == null || modelName.isEmpty()) {
            return false;
        }

        return ELEMENT_PATTERN.matcher(modelName).matches();
    }

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // The factory returns null, so no event is made, when there are no parameters or the name
        // is blank; a missing second parameter, or one that does not parse as a boolean, falls
        // back to a crystal search.
        parser.putEventFactory(FUNCTION_NAME, (params) -> {
            if (params == null || params.length < 1) {
                return null;
            }

            String modelName = parser.parseString(params[0]);
            modelName = modelName == null ? null : modelName.trim();
            if (modelName == null || modelName.isEmpty()) {
                return null;
            }

            Boolean modelType = params.length < 2 ? null : parser.parseBoolean(params[1]);
            if (modelType == null) {
                modelType = true;
            }

            return new NLFXAutopilotEventSetModel(modelName, modelType);
        });
    }

    protected NLFXAutopilotEventSetModel(String modelName, boolean modelType) {
        super();

        this.modelName = modelName;
        this.modelType = modelType;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // The boolean in this result only says whether the background search was started; the real
        // load outcome reaches the batch later through restartBatchAutomatically.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController), -1l);
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder("[Autopilot] ").append(FUNCTION_NAME).append(" ")
                .append(this.modelName == null ? "NULL" : this.modelName).append(" ")
                .append(this.modelType).toString());

        // The chain is joined with && so the modeler is shown only if showing the project
        // succeeded.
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

        AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
        if (atomsViewer == null) {
            return false;
        }

        Cell dstCell = modelerDriver.getCell();
        if (dstCell == null) {
            return false;
        }

        // The batch field is read once here so the thread reports to the batch that was set when
        // the operation started.
        NLFXAutopilotBatch batch = this.batch;
        // Searching can read files and call the MaterialsAPI or PubChem lookups, so it runs off
        // the JavaFX thread; the viewer is changed only inside Platform.runLater.
        Thread thread = new Thread(() -> {
            Cell srcCell = this.searchModel();
            // When nothing is found, the batch is restarted with a failed result and the editor's
            // cell is left untouched.
            if (srcCell == null) {
                if (batch != null) {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                }
                return;
            }

            Platform.runLater(() -> {
                // storeCell pairs with restoreCell below, so the viewer can go back to its earlier
                // state when copyTo reports failure.
                atomsViewer.storeCell();
                boolean copied = srcCell.copyTo(dstCell);
                if (copied) {
                    atomsViewer.setCellToCenter();
                } else {
                    atomsViewer.restoreCell();
                }
                if (batch != null) {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(copied));
                }
            });
        });
        thread.start();

        // Success here means only that the search thread was started.
        return true;
    }

    /**
     * Tries the name as a file path first, then by modelType. A file that does not exist, is
     * rejected by AtomsReader.isToBeInstance, fails to read or yields no cell falls through to the
     * search by name. Every cell found by the crystal route, whether cached or downloaded, goes
     * through SpaceGroup.toStandardCell before it is returned.
     */
    protected Cell searchModel() {
        if (this.modelName != null && !this.modelName.isEmpty()) {
            File file = new File(this.modelName);
            AtomsReader reader = null;
            try {
                if (file != null && file.isFile() && AtomsReader.isToBeInstance(this.modelName)) {
                    reader = AtomsReader.getInstance(file);
                    Cell cell = reader.readCell();
                    if (cell != null) {
                        return cell;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.modelType) {
            Cell cell = this.searchModelOfCrystal(this.modelName);
            if (cell != null) {
                SpaceGroup spaceGroup = new SpaceGroup(cell);
                spaceGroup.toStandardCell();
            }

            return cell;

        } else {
            return this.searchModelOfMolecule(this.modelName);
        }
    }

    /**
     * Splits the name into a formula and an optional phase, scans the cached crystal files for a
     * match, and falls back to a MaterialsAPI download only when nothing cached has the same
     * formula. Returns null on a blank name or when every route fails.
     */
    private Cell searchModelOfCrystal(String modelName) {
        boolean asMaterialID = false;
        String formula = null;
        String phaseType = null;

        modelName = modelName == null ? null : modelName.trim();
        if (modelName == null || modelName.isEmpty()) {
            return null;
        }

        formula = modelName;

        // An "mp-" name is compared against the ID part of the pool file names, ignoring case, and
        // no phase parsing is done.
        if (modelName.startsWith(HEAD_MATERIALS_PROJECT)) {
            asMaterialID = true;
        }

        if (!asMaterialID) {
            // Example: "a-Fe2O3" gives the phase "alpha" and the formula "Fe2O3". A letter outside
            // a, b, g and d keeps its raw text, so "e-X" gives the phase "e-".
            Matcher matcher1 = PHASE_PATTERN1.matcher(formula);
            if (matcher1.find()) {
                phaseType = matcher1.group();
                phaseType = phaseType == null ? null : phaseType.trim();
                if (phaseType != null && !phaseType.isEmpty()) {
                    if ("a-".equals(phaseType)) {
                        phaseType = "alpha";
                    } else if ("b-".equals(phaseType)) {
                        phaseType = "beta";
                    } else if ("g-".equals(phaseType)) {
                        phaseType = "gamma";
                    } else if ("d-".equals(phaseType)) {
                        phaseType = "delta";
                    }
                }

                formula = matcher1.replaceAll("");
                formula = formula == null ? null : formula.trim();
            }

            // The trailing parenthesis always comes off the formula, but it is used as the phase
            // only if the prefix gave none. "TiO2 (rutile)" gives the phase "rutile"; "a-TiO2
            // (rutile)" keeps the phase "alpha" and the formula "TiO2".
            Matcher matcher2 = PHASE_PATTERN2.matcher(formula);
            if (matcher2.find()) {
                if (phaseType == null || phaseType.isEmpty()) {
                    phaseType = matcher2.group();
                    phaseType = phaseType == null ? null : phaseType.trim();
                    if (phaseType != null && !phaseType.isEmpty()) {
                        if (phaseType.startsWith("(")) {
                            phaseType = phaseType.substring(1, phaseType.length());
                        }
                        if (phaseType.endsWith(")")) {
                            phaseType = phaseType.substring(0, phaseType.length() - 1);
                        }
                        phaseType = phaseType == null ? null : phaseType.trim();
                    }
                }

                formula = matcher2.replaceAll("");
                formula = formula == null ? null : formula.trim();
            }
        }

        File file = null;

        // Cached crystal files are named "mp-<id>[_<formula>[_<phase>]].cif" and are gathered from
        // both pool directories.
        List<File> poolFiles = this.getPoolFiles(DIR_MATERIALS_PROJECT, (dir, fileName) -> {
            if (fileName != null && fileName.startsWith(HEAD_MATERIALS_PROJECT)
                    && fileName.endsWith(".cif")) {
                return true;
            } else {
                return false;
            }
        });

        File fileTmp = null;
        long hashTmp = Long.MAX_VALUE;
        if (poolFiles != null && !poolFiles.isEmpty()) {
            for (File poolFile : poolFiles) {
                String name = poolFile == null ? null : poolFile.getName();
                if (name == null || name.length() < 5) {
                    continue;
                }

                // Cuts off the four-character ".cif" extension; names shorter than five characters
                // were skipped above so at least one character remains.
                name = name.substring(0, name.length() - 4);
                if (name == null || name.isEmpty()) {
                    continue;
                }

                // Runs of underscores split the name, so "mp-2657_TiO2_rutile" gives the ID
                // "mp-2657", the formula "TiO2" and the phase "rutile".
                String[] subName = name.split("_+");
                if (subName == null || subName.length < 1) {
                    continue;
                }

                String id = subName[0];
                String formula2 = subName.length > 1 ? subName[1] : null;
                String phaseType2 = subName.length > 2 ? subName[2] : null;

                if (asMaterialID) {
                    if (id != null && modelName.equalsIgnoreCase(id)) {
                        file = poolFile;
                        break;
                    }
                } else {
                    // The formula is compared with case, since "CO" and "Co" are different
                    // formulas.
                    if (formula2 == null || !formula.equals(formula2)) {
                        continue;
                    }

                    // It is an exact match when neither side has a phase, or when both phases are
                    // equal ignoring case; the first exact match ends the scan.
                    if (phaseType == null || phaseType.isEmpty()) {
                        if (phaseType2 == null || phaseType2.isEmpty()) {
                            file = poolFile;
                            break;
                        }
                    } else {
                        if (phaseType2 != null && phaseType.equalsIgnoreCase(phaseType2)) {
                            file = poolFile;
                            break;
                        }
                    }

                    // A same-formula file that is not an exact match becomes a candidate, and the
                    // lowest hash wins. Example with no phase requested: "mp-2657_TiO2" hashes to
                    // 2657 and "mp-390_TiO2_anatase" to 100000000390, so the file without a phase
                    // is picked.
                    long hash = this.hashOfIdAndPhaseType(id, phaseType2);
                    if (fileTmp == null || hash < hashTmp) {
                        fileTmp = poolFile;
                        hashTmp = hash;
                    }
                }
            }
        }

        if (file == null && fileTmp != null) {
            file = fileTmp;
        }

        // The online lookup runs only when no cached file matched. For an "mp-" name the formula
        // still holds the whole ID, because phase parsing was skipped.
        if (file == null) {
            file = this.searchMaterialsAPI(formula);
        }

        return file == null ? null : this.getCellFromFile(file);
    }

    /**
     * Ranks pool candidates: files with a phase get a large offset so files without one sort
     * first, then the first digit run of the ID is added. Example: "mp-149" with no phase gives
     * 149, and with "beta" gives 100000000149. A digit run too long for a long parses to 0 and
     * adds nothing.
     */
    private long hashOfIdAndPhaseType(String id, String phaseType) {
        long hash = phaseType == null || phaseType.isEmpty() ? 0 : 100000000000l;
        if (id != null) {
            long code = 0;
            Matcher matcher = ID_PATTERN.matcher(id);
            if (matcher.find()) {
                String str = matcher.group();
                if (str != null) {
                    try {
                        code = Long.parseLong(str);
                    } catch (NumberFormatException e) {
                        code = 0;
                    }
                }
            }

            if (code > 0) {
                hash += code;
            }
        }

        return hash;
    }

    /**
     * Builds a lone atom or ion locally when possible. Otherwise it normalises the charge
     * notation, scans the cached molecule files for the first match, and falls back to a PubChem
     * download.
     */
    private Cell searchModelOfMolecule(String modelName) {
        boolean asPubChemID = false;

        modelName = modelName == null ? null : modelName.trim();
        if (modelName == null || modelName.isEmpty()) {
            return null;
        }

        if (modelName.startsWith(HEAD_PUBCHEM)) {
            asPubChemID = true;
        }

        // For a single atom or ion, any "(" charge suffix is cut before the atomic number is
        // looked up, so "Fe(3+)" looks up "Fe". A non-positive atomic number falls through to the
        // pool and PubChem search.
        if (!asPubChemID && NLFXAutopilotEventSetModel.isSingleAtomOrIon(modelName)) {
            String atomName = modelName;
            int index = atomName.indexOf('(');
            if (index > 0) {
                atomName = atomName.substring(0, index);
            }
            int atomNum = ElementUtil.getAtomicNumber(atomName);

            if (atomNum > 0) {
                Cell cell = null;
                try {
                    // The cell comes from Matrix3D.unit(10.0) and gets one atom at fractional
                    // centre (0.5, 0.5, 0.5), flagged as a molecule. If the constructor throws,
                    // null is returned at once and no other search is tried.
                    cell = new Cell(Matrix3D.unit(10.0));
                } catch (ZeroVolumCellException e) {
                    cell = null;
                }
                if (cell != null) {
                    cell.setProperty("molecule", true);
                    cell.addAtom(ElementUtil.toElementName(atomNum), 0.5, 0.5, 0.5);
                }

                return cell;
            }
        }

        // Rewrites charge suffixes into the "(n+)" or "(n-)" form used for pool names and the
        // PubChem query. "Fe+++" becomes "Fe(3+)", and "Fe^3+", "Fe+3", "Fe 3+" and "Fe(+3)" do
        // the same. "+++" is tested before "++" so that "Fe+++" does not turn into "Fe+(2+)".
        if (!asPubChemID) {
            // These three anions have a digit joined straight to the charge sign, which the
            // general rules below do not catch, so they are mapped one by one.
            if (modelName.equals("SO42-")) {
                modelName = "SO4(2-)";

            } else if (modelName.equals("CO32-")) {
                modelName = "CO3(2-)";

            } else if (modelName.equals("PO43-")) {
                modelName = "PO4(3-)";

            } else if (modelName.endsWith("+++")) {
                modelName = modelName.substring(0, modelName.length() - 3) + "(3+)";

            } else if (modelName.endsWith("++")) {
                modelName = modelName.substring(0, modelName.length() - 2) + "(2+)";

            } else if (modelName.endsWith("---")) {
                modelName = modelName.substring(0, modelName.length() - 3) + "(3-)";

            } else if (modelName.endsWith("--")) {
                modelName = modelName.substring(0, modelName.length() - 2) + "(2-)";

            } else {
                for (int i = 2; i <= 9; i++) {
                    if (modelName.endsWith("^" + i + "+")) {
                        modelName = modelName.substring(0, modelName.length() - 3) + "(" + i + "+)";
                        break;
                    } else if (modelName.endsWith("+" + i)) {
                        modelName = modelName.substring(0, modelName.length() - 2) + "(" + i + "+)";
                        break;
                    } else if (modelName.endsWith(" " + i + "+")) {
                        modelName = modelName.substring(0, modelName.length() - 3) + "(" + i + "+)";
                        break;
                    } else if (modelName.endsWith("(+" + i + ")")) {
                        modelName = modelName.substring(0, modelName.length() - 4) + "(" + i + "+)";
                        break;
                    } else if (modelName.endsWith("^" + i + "-")) {
                        modelName = modelName.substring(0, modelName.length() - 3) + "(" + i + "-)";
                        break;
                    } else if (modelName.endsWith("-" + i)) {
                        modelName = modelName.substring(0, modelName.length() - 2) + "(" + i + "-)";
                        break;
                    } else if (modelName.endsWith(" " + i + "-")) {
                        modelName = modelName.substring(0, modelName.length() - 3) + "(" + i + "-)";
                        break;
                    } else if (modelName.endsWith("(-" + i + ")")) {
                        modelName = modelName.substring(0, modelName.length() - 4) + "(" + i + "-)";
                        break;
                    }
                }
            }
        }

        File file = null;

        // Cached molecule files are named "pc-<id>[_<name>[_<formula>]]" with a four-character
        // ".sdf" or ".xyz" extension.
        List<File> poolFiles = this.getPoolFiles(DIR_PUBCHEM, (dir, fileName) -> {
            if (fileName != null && fileName.startsWith(HEAD_PUBCHEM)
                    && (fileName.endsWith(".sdf") || fileName.endsWith(".xyz"))) {
                return true;
            } else {
                return false;
            }
        });

        if (poolFiles != null && !poolFiles.isEmpty()) {
            for (File poolFile : poolFiles) {
                String name = poolFile == null ? null : poolFile.getName();
                if (name == null || name.length() < 5) {
                    continue;
                }

                name = name.substring(0, name.length() - 4);
                if (name == null || name.isEmpty()) {
                    continue;
                }

                String[] subName = name.split("_+");
                if (subName == null || subName.length < 1) {
                    continue;
                }

                String id = subName[0];
                String molecule = subName.length > 1 ? subName[1] : null;
                String formula = subName.length > 2 ? subName[2] : null;

                // An ID query compares the ID ignoring case; other queries match the name field
                // ignoring case, or the formula field with case. Unlike the crystal scan there is
                // no ranking, so the first match in listing order wins.
                if (asPubChemID) {
                    if (id != null && modelName.equalsIgnoreCase(id)) {
                        file = poolFile;
                        break;
                    }

                } else {
                    if (molecule != null && modelName.equalsIgnoreCase(molecule)) {
                        file = poolFile;
                        break;
                    }

                    if (formula != null && modelName.equals(formula)) {
                        file = poolFile;
                        break;
                    }
                }
            }
        }

        if (file == null) {
            file = this.searchPubChem(modelName);
        }

        return file == null ? null : this.getCellFromFile(file);
    }

    /**
     * Lets AtomsReader.getInstance pick a reader for the file and returns its cell, or null after
     * an IOException. The reader is closed in every case where one was created.
     */
    private Cell getCellFromFile(File file) {
        if (file == null) {
            return null;
        }

        Cell cell = null;
        AtomsReader reader = null;
        try {
            reader = AtomsReader.getInstance(file);
            cell = reader.readCell();

        } catch (IOException e) {
            e.printStackTrace();
            cell = null;

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cell;
    }

    /**
     * Keeps only "mp-" IDs, sorts them by numeric suffix, and saves the first one with non-blank
     * CIF data into the user pool. Returns that file, or null if the lookup has no IDs, no CIF
     * data or the write fails.
     */
    private File searchMaterialsAPI(String formula) {
        formula = formula == null ? null : formula.trim();
        if (formula == null || formula.isEmpty()) {
            return null;
        }

        MaterialsAPI materialsAPI = MaterialsAPI.getAloneInstance(formula);
        if (materialsAPI == null) {
            return null;
        }

        int numIDs = materialsAPI.numMaterialIDs();
        if (numIDs < 1) {
            return null;
        }

        List<String> idList = new ArrayList<>();
        for (int i = 0; i < numIDs; i++) {
            String id = materialsAPI.getMaterialID(i);
            if (id != null && !id.isEmpty() && id.startsWith(HEAD_MATERIALS_PROJECT)) {
                idList.add(id);
            }
        }

        // Sorting is by number, not by text, so "mp-13" comes before "mp-1234". IDs whose suffix
        // does not parse sort last.
        Collections.sort(idList, (String id1, String id2) -> {
            int num1 = Integer.MAX_VALUE;
            int num2 = Integer.MAX_VALUE;
            if (id1 != null && id1.length() > 3 && id1.startsWith(HEAD_MATERIALS_PROJECT)) {
                try {
                    num1 = Integer.parseInt(id1.substring(3));
                } catch (NumberFormatException nfe) {
                    num1 = Integer.MAX_VALUE;
                }
            }
            if (id2 != null && id2.length() > 3 && id2.startsWith(HEAD_MATERIALS_PROJECT)) {
                try {
                    num2 = Integer.parseInt(id2.substring(3));
                } catch (NumberFormatException nfe) {
                    num2 = Integer.MAX_VALUE;
                }
            }

            if (num1 < num2) {
                return -1;
            } else if (num1 > num2) {
                return 1;
            } else {
                return 0;
            }
        });

        String myId = null;
        String cifData = null;
        boolean hasData = false;
        for (String id : idList) {
            if (id == null || id.isBlank()) {
                continue;
            }

            MaterialData data = materialsAPI.getMaterialData(id);
            if (data == null) {
                continue;
            }

            cifData = data.getCIF();
            if (cifData == null || cifData.isBlank()) {
                continue;
            }

            myId = id.trim();
            hasData = true;
            break;
        }

        if (!hasData) {
            return null;
        }

        // Saving into the user pool directory lets getPoolFiles find the file on later searches
        // without going online again.
        File directory = this.getPoolDirectory(DIR_MATERIALS_PROJECT, true);

        String name = null;
        // An ID query (with prefix or digits only) names the file by ID alone; a formula query
        // adds the formula, for example "mp-2657_TiO2.cif", so later scans can match it by
        // formula. The phase is never written into the name.
        if (formula.startsWith(HEAD_MATERIALS_PROJECT) ||
            NLFXAutopilotEventSetModel.ID_PATTERN.matcher(formula).matches()) {

            name = myId;
        } else {
            name = new StringBuilder(myId).append("_").append(formula).toString();
        }

        File file = new File(directory, name + ".cif");
        try {
            this.writeFile(file, cifData);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * Mirrors searchMaterialsAPI for molecules: IDs are sorted by their numeric value, the first
     * with non-blank XYZ data is saved as a ".xyz" file in the user pool, and null is returned
     * when there is none.
     */
    private File searchPubChem(String formula) {
        formula = formula == null ? null : formula.trim();
        if (formula == null || formula.isEmpty()) {
            return null;
        }

        PubChem pubChem = PubChem.getAloneInstance(formula);
        if (pubChem == null) {
            return null;
        }

        int numIDs = pubChem.numChemicalIDs();
        if (numIDs < 1) {
            return null;
        }

        List<String> idList = new ArrayList<>();
        for (int i = 0; i < numIDs; i++) {
            String id = pubChem.getChemicalID(i);
            if (id != null && !id.isEmpty()) {
                idList.add(id);
            }
        }

        Collections.sort(idList, (String id1, String id2) -> {
            int num1 = Integer.MAX_VALUE;
            int num2 = Integer.MAX_VALUE;
            if (id1 != null && !id1.isEmpty()) {
                try {
                    num1 = Integer.parseInt(id1);
                } catch (NumberFormatException nfe) {
                    num1 = Integer.MAX_VALUE;
                }
            }
            if (id2 != null && !id2.isEmpty()) {
                try {
                    num2 = Integer.parseInt(id2);
                } catch (NumberFormatException nfe) {
                    num2 = Integer.MAX_VALUE;
                }
            }

            if (num1 < num2) {
                return -1;
            } else if (num1 > num2) {
                return 1;
            } else {
                return 0;
            }
        });

        String myId = null;
        String xyzData = null;
        boolean hasData = false;
        for (String id : idList) {
            if (id == null || id.isBlank()) {
                continue;
            }

            ChemicalData data = pubChem.getChemicalData(id);
            if (data == null) {
                continue;
            }

            xyzData = data.getXYZ();
            if (xyzData == null || xyzData.isBlank()) {
                continue;
            }

            // The pool prefix is put in front of the ID so the saved file passes the molecule pool
            // filter next time.
            myId = new StringBuilder(HEAD_PUBCHEM).append(id.trim()).toString();
            hasData = true;
            break;
        }

        if (!hasData) {
            return null;
        }

        File directory = this.getPoolDirectory(DIR_PUBCHEM, true);

        String name = null;
        if (formula.startsWith(HEAD_PUBCHEM) ||
            NLFXAutopilotEventSetModel.ID_PATTERN.matcher(formula).matches()) {

            name = myId;
        } else {
            name = new StringBuilder(myId).append("_").append(formula).toString();
        }

        File file = new File(directory, name + ".xyz");
        try {
            this.writeFile(file, xyzData);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write deletes the partial file, so a later pool scan cannot pick it up.
            file.delete();
            return null;
        }

        return file;
    }

    /**
     * Writes the text plus a line break; null or empty data returns without creating the file.
     * PrintWriter does not throw on write errors, so checkError, which also flushes, is turned
     * into an IOException for the callers.
     */
    private void writeFile(File file, String data) throws IOException {
        if (data == null || data.isEmpty()) {
            return;
        }

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.println(data);
            if (writer.checkError()) {
                throw new IOException("cannot write " + file.getPath());
            }

        } catch (IOException e) {
            throw e;

        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Gathers matching files from the application pool directory first (pass 0) and then from the
     * user pool directory (pass 1). Application files come earlier in the list and so win
     * first-match scans. Returns null, not an empty list, when neither directory has a matching
     * file.
     */
    private List<File> getPoolFiles(String dirName, FilenameFilter filenameFilter) {
        if (dirName == null || dirName.isEmpty()) {
            return null;
        }

        List<File> fileList = null;
        for (int i = 0; i < 2; i++) {
            File directory = this.getPoolDirectory(dirName, i != 0);
            if (directory == null) {
                continue;
            }

            File[] files = null;
            try {
                files = directory.listFiles(filenameFilter);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (files == null || files.length < 1) {
                continue;
            }

            if (fileList == null) {
                fileList = new ArrayList<>();
            }

            for (File file : files) {
                if (file != null) {
                    fileList.add(file);
                }
            }
        }

        return fileList;
    }

    /**
     * With users set, the path is "<system path>/.autopilot/<name>", or null when the system path
     * is blank. Otherwise it is the macOS application support directory for "autopilot" when one
     * is found, or a relative "autopilot" folder elsewhere. A missing directory is created, but
     * the directory is returned even if creating it fails.
     */
    private File getPoolDirectory(String name, boolean users) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        File directory = null;

        String dirName = DIR_AUTOPILOT;
        if (users) {
            String systemPath = Environments.getSystemPathRegular();
            systemPath = systemPath == null ? null : systemPath.trim();
            if (systemPath != null && !systemPath.isEmpty()) {
                directory = new File(systemPath, "." + dirName);
            }

        } else {
            if (Environments.isMac()) {
                directory = Environments.getMacOS().getApplicationSupportDirectory(dirName);
                if (directory == null) {
                    directory = new File(dirName);
                }
            } else {
                directory = new File(dirName);
            }
        }

        if (directory == null) {
            return null;
        }

        directory = new File(directory, name);

        try {
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return directory;
    }

    @Override
    public String toString() {
        // The wording follows modelType, the same flag that picks the crystal or molecule search.
        if (this.modelType) {
            return new StringBuilder("Set Crystal Model of ").append(this.modelName).append(".").toString();
        } else {
            return new StringBuilder("Set Molecular Model of ").append(this.modelName).append(".").toString();
        }
    }
}
