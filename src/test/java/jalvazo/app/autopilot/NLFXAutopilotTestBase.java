/*
 * Drives Autopilot scripts through a real main window. startMainWindow builds one window per JVM
 * and hooks System.out to capture batch-ending lines. open writes a cell as CIF and opens it as
 * the selected project tab, and offer and run turn script text into a batch through the batch
 * factory. Endings are matched by their position in the shared ENDINGS list, so a caller must read
 * numEndings before offering and pass that count to awaitEnd. closeProject detaches and removes
 * every tab after each test, and press handles dialogs by polling the FX window list.
 */
package jalvazo.app.autopilot;

import static jalvazo.FXTestSupport.closeDialogs;
import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.startToolkit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.com.math.Matrix3D;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs Autopilot scripts as the program joins the parts: the source text through the batch factory
 * into a batch offered to the Autopilot, on a project tab of a main window; batches run directly.
 */
abstract class NLFXAutopilotTestBase {

    /**
     * Prefix of the printed line that carries a batch's ending; the rest of the line must be the
     * name of a BatchEndingStatus constant.
     */
    private static final String ENDING = "[Autopilot] the batch has ended: ";

    /** The ending status of each batch, as the batch dialog prints it. */
    private static final List<String> ENDINGS = new CopyOnWriteArrayList<String>();

    /**
     * Shared by every subclass: set once together with the window, and read on the FX thread to
     * find and clear the project tabs.
     */
    private static TabPane tabPane;

    private static NLFXMainController mainController;

    NLFXProjectController project;

    @BeforeAll
    static void startMainWindow() throws Exception {
        startToolkit();
        // Applied at every class start, before the early return, so each test class runs batches
        // directly and without semi-auto even when the window already exists.
        NLFXAutopilot.getInstance().setDirectlyRunnable(true);
        NLFXAutopilot.getInstance().setSemiAuto(false);
        // The window and the output hook are made once per JVM; installing the hook again would
        // wrap System.out twice and record every ending twice.
        if (mainController != null) {
            return;
        }

        // Wraps the current output stream with auto-flush; matching lines are recorded and still
        // printed.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith(ENDING)) {
                    ENDINGS.add(line.substring(ENDING.length()));
                }
                super.println(line);
            }
        });

        Constructor<NLFXMainController> constructor = NLFXMainController.class.getDeclaredConstructor();
        // setAccessible lets the no-argument constructor be called even if it is not public.
        constructor.setAccessible(true);
        mainController = constructor.newInstance();
        onFX(() -> {
            FXMLLoader loader = new FXMLLoader(NLFXMain.class.getResource("NLFXMain.fxml"));
            // The controller is set before load, so the FXML fields and handlers bind to this
            // instance.
            loader.setController(mainController);
            BorderPane root = loader.load();
            tabPane = (TabPane) root.getCenter();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1000.0, 700.0));
            stage.show();
            return null;
        });
    }

    @AfterAll
    static void resetSettings() {
        // Semi-auto is reset after every test; direct running is reset only after the class.
        NLFXAutopilot.getInstance().setDirectlyRunnable(false);
    }

    @AfterEach
    void closeProject() throws Exception {
        closeDialogs();
        NLFXAutopilot.getInstance().setSemiAuto(false);
        onFX(() -> {
            // Each project controller is kept in its tab's user data and is detached before the
            // tabs go; the emptied pane lets open take the next selected tab as the new project.
            for (Tab tab : tabPane.getTabs()) {
                ((NLFXProjectController) tab.getUserData()).detach();
            }
            tabPane.getTabs().clear();
            return null;
        });
    }

    /** Rock salt in its cubic cell: 4 Na and 4 Cl. */
    static Cell rockSalt() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(5.64));
        // Na sits at the four face-centred positions, and each Cl sits half a cell further along
        // x, wrapped by % 1; for example, Na at (.5, 0, .5) gives Cl at (0, 0, .5).
        for (double[] f : new double[][] { { 0, 0, 0 }, { 0, .5, .5 }, { .5, 0, .5 }, { .5, .5, 0 } }) {
            cell.addAtom("Na", f[0], f[1], f[2]);
            cell.addAtom("Cl", (f[0] + .5) % 1, f[1], f[2]);
        }
        return cell;
    }

    /** Diamond Si (primitive, 2 atoms) in the crystal pool as "mp-149_Si.cif", for set_model("Si"). */
    static void siliconInPool() throws Exception {
        // h = 2.7343, half of the cubic constant; the rows are the face-centred primitive vectors,
        // and the second Si sits a quarter of the way along each.
        double h = 5.4686 / 2.0;
        Cell cell = new Cell(new double[][] { { 0, h, h }, { h, 0, h }, { h, h, 0 } });
        cell.addAtom("Si", 0, 0, 0);
        cell.addAtom("Si", .25, .25, .25);
        AtomsWriter.writeCell(cell, poolFile("materialsproject", "mp-149_Si.cif"));
    }

    /** A file in a new folder of the test home. */
    static File newFile(String name) throws Exception {
        // The home folder is created if absent, and each call gets its own temp folder prefixed
        // "ap", so equal names never collide; the file itself is not created.
        Path home = Files.createDirectories(Path.of(System.getProperty("user.home")));
        return new File(Files.createTempDirectory(home, "ap").toFile(), name);
    }

    /** The cell written to a file and opened as a project tab of the main window. */
    NLFXProjectController open(Cell cell) throws Exception {
        File file = newFile("model.cif");
        AtomsWriter.writeCell(cell, file);
        this.project = onFX(() -> {
            // Relies on the opened file becoming the selected tab, whose user data is its project
            // controller.
            mainController.openProjectFile(file);
            return (NLFXProjectController) tabPane.getSelectionModel().getSelectedItem().getUserData();
        });
        return this.project;
    }

    /** The model shown on the project: the cell of its current atoms viewer. */
    Cell model() throws Exception {
        return onFX(() -> ((AtomsViewer) this.project.getAtomsViewer()).getCell());
    }

    /** Builds the batch of the script as the Autopilot starter does and offers it; false if none. */
    boolean offer(String... script) throws Exception {
        // The factory is built and run on the FX thread; offerBatch is called even when the
        // factory returns null.
        NLFXAutopilotBatch batch = onFX(() -> new NLFXAutopilotBatchFactory(this.project).getBatch(script));
        NLFXAutopilot.getInstance().offerBatch(batch);
        return batch != null;
    }

    /** Waits for the next batch to end; its status. */
    static BatchEndingStatus awaitEnd(int numEndings) throws Exception {
        // Waits up to 3000 × 100 ms = 300 s for a new ending line beyond numEndings, then waits
        // until the Autopilot reports that no batch is running.
        for (int i = 0; i < 3000 && ENDINGS.size() <= numEndings; i++) {
            Thread.sleep(100L);
        }
        while (NLFXAutopilot.getInstance().isBatchRunningAutomatically() || NLFXAutopilot.getInstance().isBatchRunningManually()) {
            Thread.sleep(50L);
        }
        // An empty FX task drains the events queued before it, so the UI changes of the ending are
        // in place on return.
        onFX(() -> null);
        // The entry at numEndings is the first ending after the caller's count; the result is null
        // after a timeout, and valueOf throws if the text is not a constant name.
        return ENDINGS.size() > numEndings ? BatchEndingStatus.valueOf(ENDINGS.get(numEndings)) : null;
    }

    static int numEndings() {
        return ENDINGS.size();
    }

    /** Runs the script on the project to its end; the ending status, or null when nothing ran. */
    BatchEndingStatus run(String... script) throws Exception {
        int numEndings = numEndings();
        // Returns null at once, without waiting, when the factory made no batch.
        return this.offer(script) ? awaitEnd(numEndings) : null;
    }

    /** Runs the script to success; the model. */
    Cell runs(String script) throws Exception {
        assertEquals(BatchEndingStatus.SUCCEEDED, this.run(script));
        return this.model();
    }

    /** The number of atoms of the element in the model. */
    long count(String name) throws Exception {
        return Arrays.stream(this.model().listAtoms()).filter(atom -> atom.getName().equals(name)).count();
    }

    /** Fires the button the finder gives in a shown dialog, once there (30 s); its header. */
    static String press(Function<DialogPane, Node> finder) throws Exception {
        // 300 tries × 100 ms = 30 s.
        for (int i = 0; i < 300; i++) {
            String header = onFX(() -> {
                // Iterates over a copy of the window list, because firing a button can close
                // windows during the loop.
                for (Window window : new ArrayList<Window>(Window.getWindows())) {
                    // Only showing windows whose scene holds a DialogPane are searched; the finder
                    // may return any node, and only a ButtonBase is fired.
                    Node pane = window.getScene() == null ? null : window.getScene().lookup(".dialog-pane");
                    Node button = pane instanceof DialogPane && window.isShowing() ? finder.apply((DialogPane) pane) : null;
                    if (button instanceof ButtonBase) {
                        ((ButtonBase) button).fire();
                        // String.valueOf turns a null header into "null", so a fired button always
                        // ends the polling.
                        return String.valueOf(((DialogPane) pane).getHeaderText());
                    }
                }
                return null;
            });
            if (header != null) {
                return header;
            }
            Thread.sleep(100L);
        }
        return null;
    }

    /** A file of the user pool ("materialsproject" or "pubchem") that set_model reads first. */
    static File poolFile(String pool, String name) {
        File directory = new File(Environments.getSystemPathRegular(), ".autopilot/" + pool);
        // The folder is created on demand; the file itself is not.
        directory.mkdirs();
        return new File(directory, name);
    }
}
