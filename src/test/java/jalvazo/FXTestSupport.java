/*
 * Gives the tests one JavaFX toolkit for the whole run, and a way to run code on the FX thread and
 * wait for its result. onFX starts the toolkit itself, so the other helpers build on it.
 * closeDialogs and answer find dialogs by looking up the .dialog-pane node in each window's scene.
 * openProject writes a cell as a CIF into a temporary folder, opens it as a project, and loads the
 * project view into a scene that is never shown.
 */
package jalvazo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.project.Project;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * JavaFX helpers shared by the tests: one toolkit kept alive, work on the FX thread, dialogs.
 */
public final class FXTestSupport {

    private FXTestSupport() {
    }

    /**
     * Starts the toolkit once; closing the last window does not end it.
     */
    public static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException on a second call, and the catch
            // absorbs that.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started by another test
        }
        // Without this, the toolkit would exit when a test closes its last window, and it could
        // not be started again.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the task on the FX thread (at once when already there) and waits for its result.
     */
    public static <T> T onFX(Callable<T> task) throws Exception {
        startToolkit();
        if (Platform.isFxApplicationThread()) {
            // Calling directly avoids a deadlock: waiting on the FX thread for a runLater task
            // would block the very thread that must run it.
            return task.call();
        }

        CompletableFuture<T> future = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        try {
            // A task running longer than 30 seconds makes get throw TimeoutException to the
            // caller.
            return future.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the test sees the task's own exception or error.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    private static DialogPane dialogPane(Window window) {
        // A window with no scene, or whose scene has no dialog pane, yields null.
        Node node = window.getScene() == null ? null : window.getScene().lookup(".dialog-pane");
        return node instanceof DialogPane ? (DialogPane) node : null;
    }

    /**
     * Hides every open window holding a dialog (alerts left by a test).
     */
    public static void closeDialogs() {
        try {
            onFX(() -> {
                // Iterates over a copy because hiding a window removes it from Window.getWindows
                // during the loop.
                for (Window window : new ArrayList<Window>(Window.getWindows())) {
                    if (dialogPane(window) != null) {
                        window.hide();
                    }
                }
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Presses the button of that type in the first open dialog, once the FX thread gets to it
     * (within the event loop of a dialog shown next by showAndWait).
     */
    public static void answer(ButtonType type) {
        // Queued rather than run now: when the test next calls showAndWait, the dialog's nested
        // event loop runs this after the dialog is up. Only the first matching button is fired.
        Platform.runLater(() -> {
            for (Window window : new ArrayList<Window>(Window.getWindows())) {
                DialogPane pane = dialogPane(window);
                Node button = pane == null ? null : pane.lookupButton(type);
                if (button instanceof Button) {
                    ((Button) button).fire();
                    return;
                }
            }
        });
    }

    /**
     * The cell written as a new project, shown by openProject(Project); the project is getProject().
     */
    public static NLFXProjectController openProject(Cell cell) throws Exception {
        // The temporary folder is made under the user's home, which is created first if absent.
        Path home = Files.createDirectories(Path.of(System.getProperty("user.home")));
        File file = new File(Files.createTempDirectory(home, "fx").toFile(), "model.cif");
        AtomsWriter.writeCell(cell, file);
        return openProject(Project.openFile(file));
    }

    /**
     * The project shown (in a 600 x 400 scene) by a new project controller without a main controller.
     */
    public static NLFXProjectController openProject(Project project) throws Exception {
        return onFX(() -> {
            NLFXProjectController controller = new NLFXProjectController(null, project);
            FXMLLoader loader = new FXMLLoader(NLFXProjectController.class.getResource("NLFXProject.fxml"));
            loader.setController(controller);
            // The scene only gives the loaded nodes a parent scene of the stated size; it is never
            // put in a window.
            new Scene(loader.load(), 600.0, 400.0);
            return controller;
        });
    }
}
