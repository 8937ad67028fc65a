/*
 * Runs the Autopilot commands that work around the model on a rock-salt project: the operations
 * dialog, CIF and POSCAR export, XYZ import, fixed-atom flags, the Jupyter hand-off, error events
 * and screen shots. Before each test, openRockSalt opens a new 8-atom cell. The base class's run
 * or offer sends the statements, and each test checks the ending status and what reached the disk
 * or the model. Exported files get their format as an extension, so the tests read back the given
 * path plus ".cif", ".POSCAR" or ".png".
 */
package jalvazo.app.autopilot;

import static jalvazo.FXTestSupport.onFX;
import static jalvazo.app.autopilot.BatchEndingStatus.ERRROR;
import static jalvazo.app.autopilot.BatchEndingStatus.SUCCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalvazo.atoms.reader.AtomsReader;
import jalvazo.com.env.Environments;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The functions around the model: files, viewer, Jupyter and the error, on rock salt.
 */
class NLFXAutopilotRandomTest extends NLFXAutopilotTestBase {

    /**
     * Runs before every test, so each one starts from a newly opened project with 8 atoms and a =
     * 5.64; the base class closes it afterwards.
     */
    @BeforeEach
    void openRockSalt() throws Exception {
        this.open(rockSalt());
    }

    @Test
    void operationsDialog() throws Exception {
        assertEquals(SUCCEEDED, this.run("nanolabo_operations_dialog()"));
        // The window list is read on the FX thread, and the dialog counts only as a Stage with
        // exactly this title.
        assertTrue(onFX(() -> Window.getWindows().stream()
                .anyMatch(window -> window instanceof Stage && "Operations for Viewer".equals(((Stage) window).getTitle()))));
    }

    @Test
    void exportAtoms() throws Exception {
        File file = newFile("model");
        assertEquals(SUCCEEDED, this.run("nanolabo_export_atoms(\"" + file.getPath() + "\", \"cif\")"));
        // 8 atoms read back: the 4 Na and 4 Cl of the rock-salt cell.
        assertEquals(8, AtomsReader.getInstance(new File(file.getPath() + ".cif")).readCell().numAtoms());
    }

    @Test
    void importAtoms() throws Exception {
        File file = newFile("water.xyz");
        // A three-atom XYZ text: a count line, a comment line, then one element and its Cartesian
        // position per line.
        Files.writeString(file.toPath(), "3\nwater\nO 0.0 0.0 0.0\nH 0.757 0.586 0.0\nH -0.757 0.586 0.0\n");
        assertEquals(SUCCEEDED, this.run("nanolabo_import_atoms(\"" + file.getPath() + "\")"));
        // The import replaces the model, so the 8 rock-salt atoms give way to the 3 of water.
        assertEquals(3, this.model().numAtoms());
    }

    /** A model exported as POSCAR (the name gets ".POSCAR") imports again. */
    @Test
    void exportedPoscarImports() throws Exception {
        File file = newFile("nacl_exp");
        // The expansion and the deletion run between export and import, so the final 8 atoms and a
        // = 5.64 can only come from the exported file.
        assertEquals(SUCCEEDED, this.run("nanolabo_export_atoms(\"" + file.getPath() + "\", \"POSCAR\")",
                "nanolabo_modeler_lattice_expand_abc([1, 0, 0])", "nanolabo_modeler_delete_all_atoms()",
                "nanolabo_import_atoms(\"" + file.getPath() + ".POSCAR\")"));
        assertEquals(8, this.model().numAtoms());
        assertEquals(5.64, this.model().getA(), 1.0e-6);
    }

    /** Fixed atoms go out as Selective-dynamics flags and come back from them. */
    @Test
    void fixedAtomsExported() throws Exception {
        File file = newFile("fixed");
        assertEquals(SUCCEEDED, this.run("nanolabo_modeler_fix_atoms(\"Na\", [True])",
                "nanolabo_export_atoms(\"" + file.getPath() + "\", \"POSCAR\")"));
        String text = Files.readString(Path.of(file.getPath() + ".POSCAR"));
        // Splitting on a marker gives one piece more than its matches, because text follows each
        // flag group; the 4 fixed Na carry F F F and the 4 free Cl carry T T T.
        assertEquals(4, text.split(" F F F").length - 1);
        assertEquals(4, text.split(" T T T").length - 1);

        assertEquals(SUCCEEDED, this.run("nanolabo_modeler_delete_all_atoms()",
                "nanolabo_import_atoms(\"" + file.getPath() + ".POSCAR\")",
                "nanolabo_export_atoms(\"" + file.getPath() + "2\", \"POSCAR\")"));
        // Exporting the re-imported model must give identical text, so the flags survive the round
        // trip.
        assertEquals(text, Files.readString(Path.of(file.getPath() + "2.POSCAR")));
    }

    /** The model goes as CIF to the Jupyter folder of the system folder. */
    @Test
    void openJupyterlab() throws Exception {
        File file = new File(Environments.getSystemPathRegular(), "jupyter/model.cif");
        // Any earlier file is removed first, so the read below proves that this run wrote it.
        file.delete();
        assertEquals(SUCCEEDED, this.run("nanolabo_open_jupyterlab(\"on-premise\")"));
        assertEquals(8, AtomsReader.getInstance(file).readCell().numAtoms());
    }

    /** An error event shows the batch list first (Run), then its message, and ends the batch. */
    @Test
    void error() throws Exception {
        // Counted before the offer, so this batch's ending is the next entry even if the batch
        // ends at once.
        int numEndings = numEndings();
        assertTrue(this.offer("nanolabo_error(\"Model could not be prepared\"); nanolabo_modeler_delete_all_atoms()"));
        // The batch list is shown first, so Run has to be pressed before any statement runs.
        press(pane -> pane.lookup("#runButton"));
        // press returns the header of the dialog whose OK it fired, here the error message.
        assertEquals("Model could not be prepared", press(pane -> pane.lookupButton(ButtonType.OK)));
        assertEquals(ERRROR, awaitEnd(numEndings));
        // Still 8 atoms: the deletion after the error statement never ran.
        assertEquals(8, this.model().numAtoms());
    }

    @Test
    void screenShot() throws Exception {
        File file = newFile("shot");
        assertEquals(SUCCEEDED, this.run("nanolabo_screen_shot(\"" + file.getPath() + "\")"));
        assertTrue(ImageIO.read(new File(file.getPath() + ".png")).getWidth() > 0);
    }
}
