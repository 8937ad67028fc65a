/*
 * Loads an atomic configuration from a file into the current project's viewer. The factory keeps
 * the trimmed path even when it is null or empty. performOperation checks the path in the same way
 * as the export event: an absolute, existing parent folder and a non-blank name import directly,
 * and anything else opens a chooser seeded with the usable parts. The step succeeds only when the
 * importer returns a file that exists, and otherwise it shows an alert and returns false.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.reader.AtomsImporter;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;

import java.io.File;
import java.util.List;

import javafx.scene.control.Alert;

public final class NLFXAutopilotEventImportAtoms extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_import_atoms";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            if (params == null || params.length < 1) {
                return null;
            }

            String filePath = parser.parseString(params[0]);
            filePath = filePath == null ? null : filePath.trim();

            // A missing or blank path still creates an event, which later falls back to the
            // chooser.
            return new NLFXAutopilotEventImportAtoms(filePath);
        });
    }

    private String filePath;

    private NLFXAutopilotEventImportAtoms(String filePath) {
        super();
        this.filePath = filePath;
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
                .toString());

        if (!this.showProject(projectController)) {
            return false;
        }

        AtomsViewer atomsViewer = null;

        // Only a viewer of the concrete AtomsViewer class can take the import; any other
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

        // A null or empty path leaves the directory and name null and validDirectory false, so the
        // chooser branch is used with nothing preset.
        if (this.filePath != null && !this.filePath.isEmpty()) {
            file = new File(this.filePath);

            directory = file.getParentFile();

            name = file.getName();
            name = name == null ? null : name.trim();

            validDirectory = false;
            try {
                // The parent has to be absolute and must already be a directory; a relative path
                // such as "data/a.cif" falls back to the chooser. An exception thrown by
                // isDirectory also counts as not valid.
                if (directory != null && directory.isAbsolute() && directory.isDirectory()) {
                    validDirectory = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                validDirectory = false;
            }
        }

        AtomsImporter atomsImporter = new AtomsImporter(atomsViewer);

        // Unlike the export event, no extension is added here, so the file name is passed to the
        // importer exactly as it was given.
        if (validDirectory && name != null && !name.isEmpty()) {
            atomsImporter.setFileChoosable(false);
            atomsImporter.setDirectory(directory);
            atomsImporter.setName(name);
        } else {
            // The chooser starts in the parent folder only when that folder was valid, and the
            // name is preset whenever it is not blank.
            atomsImporter.setFileChoosable(true);

            if (validDirectory) {
                atomsImporter.setDirectory(directory);
            } else {
                atomsImporter.setDirectory(null);
            }

            if (name != null && !name.isEmpty()) {
                atomsImporter.setName(name);
            } else {
                atomsImporter.setName(null);
            }
        }

        boolean successCell = false;
        // A null result, such as a cancelled chooser, or a path that is not an existing file,
        // counts as a failure.
        File importedFile = atomsImporter.importCell();

        try {
            if (importedFile != null && importedFile.isFile()) {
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
            alert.setHeaderText("Cannot import the file of the atomic configuration.");
            // show() does not block, so false is returned while the alert is still on screen.
            alert.show();

            return false;
        }

        return true;
    }

    public String toString() {
        return "Import Atomic Configuration.";
    }
}
