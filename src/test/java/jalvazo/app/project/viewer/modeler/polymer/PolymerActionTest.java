/*
 * Builds polyethylene through the polymer viewer. Ethylene is written as an XYZ file into a
 * temporary directory and opened as a project, PolymerAction shows the viewer for a copy of the
 * project cell, and the viewer is found one mode past MODELER. Its parts are reached through the
 * project pane's layout and by node id; ENTER on the atoms viewer builds the chain, and a
 * YES-answered pushViewerButton returns to MODELER with the chain in the copied cell. The two
 * steps run in separate onFX calls, the first ending with applyCss on the project pane.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import static jalvazo.FXTestSupport.answer;
import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.FXTestSupport;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.project.Project;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

class PolymerActionTest {

    /**
     * XYZ text: atom count, a title line, then an element and Cartesian x y z per atom; the H
     * atoms reach x = ±1.2321.
     */
    static final String ETHYLENE = "6\nethylene\nC -0.6695 0.0 0.0\nC 0.6695 0.0 0.0\nH -1.2321 0.9289 0.0\n"
            + "H -1.2321 -0.9289 0.0\nH 1.2321 0.9289 0.0\nH 1.2321 -0.9289 0.0\n";

    /**
     * A new directory per test, made and removed by JUnit.
     */
    @TempDir
    File directory;

    @AfterEach
    void closeDialogs() {
        FXTestSupport.closeDialogs();
    }

    /**
     * Ethylene in the modeler: polymerButton's action opens the polymer viewer with the molecule
     * as monomer, ENTER in the viewer builds 10 repeats along x, and '\u2190' (YES) reflects the
     * chain into the modeler's cell.
     */
    @Test
    void buildsPolyethyleneAndReflectsIt() throws Exception {
        File file = new File(this.directory, "ethylene.xyz");
        Files.writeString(file.toPath(), ETHYLENE);
        NLFXProjectController projectController = openProject(Project.openFile(file));
        // The chain is reflected into this copy, which the last checks read.
        Cell cell = projectController.getProject().getCell().copyCell();

        onFX(() -> {
            projectController.setAppMode(AppMode.MODELER);
            new PolymerAction(cell, projectController).showModeler();
            projectController.getProjectPane().applyCss();
            return null;
        });

        onFX(() -> {
            assertEquals(AppMode.MODELER.getNext(), projectController.getAppMode());
            NLFXPolymerViewerController viewerController = (NLFXPolymerViewerController) projectController
                    .getViewerController(AppMode.MODELER.getNext());
            assertNotNull(viewerController.getDriver());

            // Center StackPane, its first child a SplitPane whose item 1 is the sequencer pane;
            // the casts hold only for that layout.
            SplitPane splitPane = (SplitPane) ((StackPane) projectController.getProjectPane().getCenter()).getChildren().get(0);
            BorderPane sequencerPane = (BorderPane) splitPane.getItems().get(1);
            // Ethylene is the only monomer listed.
            assertEquals(1, ((ListView<?>) sequencerPane.lookup("#monomerList")).getItems().size());
            AtomsViewer atomsViewer = (AtomsViewer) ((BorderPane) splitPane.lookup("#atomsViewerPane")).getCenter();
            assertEquals(6, atomsViewer.getCell().numAtoms());

            ((TextField) sequencerPane.lookup("#repeatField")).setText("10");
            // ENTER on the atoms viewer builds the chain with the 10 repeats typed above.
            atomsViewer.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            // 10 repeats of six atoms make 60.
            assertEquals(60, atomsViewer.getCell().numAtoms());
            // Each repeat spans ethylene's x extent, 2 * 1.2321 = 2.4642, plus one BOND_LENGTH.
            assertEquals(10 * (2 * 1.2321 + PolymerModeler.BOND_LENGTH), atomsViewer.getCell().getA(), 1e-6);

            answer(ButtonType.YES);
            // With YES set, the push reflects the chain into cell and returns to MODELER.
            assertTrue(projectController.pushViewerButton());
            assertEquals(AppMode.MODELER, projectController.getAppMode());
            assertEquals(60, cell.numAtoms());
            projectController.detach();
            return null;
        });
    }
}
