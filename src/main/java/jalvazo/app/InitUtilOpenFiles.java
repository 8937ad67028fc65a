/*
 * Takes every raw command-line argument, named ones included, as a path and passes it to the main
 * controller's openProjectFile in argument order. Because each open also selects its tab, the last
 * argument that opens is the tab left selected.
 */
package jalvazo.app;

import java.io.File;
import java.util.List;

/**
 * Opens the files given on the command line, each as a project; one that is not a model gives an
 * error and no tab.
 */
final class InitUtilOpenFiles {

    private InitUtilOpenFiles() {
    }

    static void showInitialFiles(NLFXMain main, NLFXMainController controller) {
        if (main == null || controller == null || main.getParameters() == null) {
            return;
        }

        List<String> args = main.getParameters().getRaw();
        for (String arg : args) {
            arg = arg == null ? null : arg.trim();
            if (arg != null && !arg.isEmpty()) {
                // Arguments are opened independently, so one that fails shows its alert and the
                // remaining ones are still opened.
                controller.openProjectFile(new File(arg));
            }
        }
    }
}
