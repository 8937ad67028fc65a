/*
 * Writes the atoms of the current project's viewer to a file, then opens the folder that holds the
 * saved file. The factory takes a path and a format name and keeps both even when they are null or
 * empty. performOperation writes without a dialog only when the path has an absolute, existing
 * parent folder and a non-blank file name. Otherwise it opens a file chooser seeded with whatever
 * parts of the path are usable. A file that fails to save shows an alert and returns false.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.writer.AtomsWriter;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import javafx.scene.control.Alert;

public final class NLFXAutopilotEventExportAtoms extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_export_atoms";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            // Two parameters are needed, the path and then the type; missing or blank values are
            // still accepted here and are dealt with when the event runs.
            if (params == null || params.length < 2) {
                return null;
            }

            String filePath = parser.parseString(params[0]);
            filePath = filePath == null ? null : filePath.trim();

            String fileType = parser.parseString(params[1]);
            fileType = fileType == null ? null : fileType.trim();

            return new NLFXAutopilotEventExportAtoms(filePath, fileType);
        });
    }

    private String filePath;

    private String fileType;

    private NLFXAutopilotEventExportAtoms(String filePath, String fileType) {
        super();
        this.filePath = filePath;
        this.fileType = fileType;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder("[Autopilot] " + FUNCTION_NAME)
                .append(" ").append(this.filePath == null ? "NULL" : this.filePath)
                .append(" ").append(this.fileType == null ? "NULL" : this.fileType)
                .toString());

        if (!this.showProject(projectController)) {
            return false;
        }

        AtomsViewer atomsViewer = null;

        // Only a viewer of the concrete AtomsViewer class can be written out, so any other
        // implementation fails the step.
        AtomsViewerInterface atomsViewerInterface = projectController.getAtomsViewer();
        if (atomsViewerInterface != null && atomsViewerInterface instanceof AtomsViewer) {
            atomsViewer = (AtomsViewer) atomsViewerInterface;
        }

        if (atomsViewer == null) {
            return false;
        }

        File file = null;
        File directory = null;
        String name = null;

        boolean validDirectory = false;

        // With no path, the directory and name stay null and validDirectory stays false, which
        // sends control to the chooser branch below.
        if (this.filePath != null && !this.filePath.isEmpty()) {
            file = new File(this.filePath);

            directory = file.getParentFile();

            name = file.getName();
            name = name == null ? null : name.trim();

            validDirectory = false;
            try {
                // Relative parents are rejected: "out/cell" has parent "out", which is not
                // absolute, so the chooser is used even if that folder exists. isDirectory can
                // throw, for example a SecurityException, and that counts as not valid.
                if (directory != null && directory.isAbsolute() && directory.isDirectory()) {
                    validDirectory = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                validDirectory = false;
            }
        }

        AtomsWriter atomsWriter = new AtomsWriter(atomsViewer);

        // In silent mode the format is not set with a flag, only through the extension added to
        // the name.
        if (validDirectory && name != null && !name.isEmpty()) {

            atomsWriter.setFileChoosable(false);

            atomsWriter.setDirectory(directory);

            // The extension test ignores case, so "/tmp/cell" with type "cif" becomes "cell.cif"
            // while "cell.CIF" stays as it is; for an unknown type the name is left unchanged.
            if (this.fileType != null && !this.fileType.isEmpty()) {
                if (this.fileType.equalsIgnoreCase("cif")) {
                    if (!name.toLowerCase().endsWith(".cif")) {
                        name = name + ".cif";
                    }
                } else if (this.fileType.equalsIgnoreCase("xyz")) {
                    if (!name.toLowerCase().endsWith(".xyz")) {
                        name = name + ".xyz";
                    }
                } else if (this.fileType.equalsIgnoreCase("POSCAR")) {
                    if (!name.toUpperCase().endsWith(".POSCAR")) {
                        name = name + ".POSCAR";
                    }
                }
            }

            atomsWriter.setName(name);

        } else {

            atomsWriter.setFileChoosable(true);

            if (validDirectory) {
                atomsWriter.setDirectory(directory);
            } else {
                atomsWriter.setDirectory(null);
            }

            if (name != null && !name.isEmpty()) {
                atomsWriter.setName(name);
            } else {
                atomsWriter.setName(null);
            }

            // Exactly one format flag is turned on for a known type; for an unknown or empty type
            // the writer keeps its own default flags.
            if (this.fileType != null && !this.fileType.isEmpty()) {
                if (this.fileType.equalsIgnoreCase("cif")) {
                    atomsWriter.setUsingCIF(true);
                    atomsWriter.setUsingXYZ(false);
                    atomsWriter.setUsingPOSCAR(false);
                } else if (this.fileType.equalsIgnoreCase("xyz")) {
                    atomsWriter.setUsingCIF(false);
                    atomsWriter.setUsingXYZ(true);
                    atomsWriter.setUsingPOSCAR(false);
                } else if (this.fileType.equalsIgnoreCase("POSCAR")) {
                    atomsWriter.setUsingCIF(false);
                    atomsWriter.setUsingXYZ(false);
                    atomsWriter.setUsingPOSCAR(true);
                }
            }
        }

        boolean successCell = false;
        // Success means that writeCell returned a file which exists on disk; a null result, such
        // as a cancelled chooser, is treated as a failure.
        File savedFile = atomsWriter.writeCell(false);

        try {
            if (savedFile != null && savedFile.isFile()) {
                successCell = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            successCell = false;
        }

        if (!successCell) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Cannot export the file of the atomic configuration.");
            // show() does not block, unlike the error event's showAndWait, so this step returns
            // false while the alert is still open.
            alert.show();

            return false;
        }

        File savedDirectory = savedFile.getParentFile();

        // The export has already succeeded at this point, so a parent that is missing or
        // unreadable just skips opening the folder and still returns true.
        try {
            if (savedDirectory == null || !savedDirectory.isDirectory()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // The folder is opened on a separate thread so that Desktop.open does not hold up the
        // caller; a platform without Desktop support, or one that cannot OPEN, quietly skips this.
        Thread thread = new Thread(() -> {
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
                return;
            }

            try {
                desktop.open(savedDirectory);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();

        return true;
    }

    public String toString() {
        return "Export Atomic Configuration.";
    }
}
