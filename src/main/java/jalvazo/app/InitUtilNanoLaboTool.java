/*
 * Checks at startup that a companion tool's version file in the platform's exec folder reads at
 * least 3, and shows a warning on the JavaFX thread when it does not. checkVersionOfNanoLaboTool
 * picks the folder name for Windows, Linux or macOS. getDirectory resolves that name to an
 * application support folder on macOS, or otherwise relative to the working directory, and
 * readVersion parses the file's first line as a number. A missing folder or file, or unparsable
 * content, yields -1, which is treated as an outdated version. Confirming the dialog opens the
 * latest download page in a browser.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class InitUtilNanoLaboTool {

    private static final String FILE_NAME = ".nanolabo-tool";

    private InitUtilNanoLaboTool() {
    }

    protected static void checkVersionOfNanoLaboTool() {
        String dirName = null;
        if (Environments.isWindows()) {
            dirName = "exec.WIN";
        } else if (Environments.isLinux()) {
            dirName = "exec.LINUX";
        } else if (Environments.isMac()) {
            dirName = "exec.MAC";
        } else {
            return;
        }

        File directory = dirName == null ? null : getDirectory(dirName);
        File file = directory == null ? null : new File(directory, FILE_NAME);

        double version = file == null ? -1.0 : readVersion(file);
        // The bound sits just below 3 so that a file reading 3 or 3.0 passes, while 2.9 or the -1
        // error value triggers the warning.
        if (version < 2.9999999999) {
            System.out.println("[NLTool] the version of Advance/NanoLabo Tool is INCORRECT.");
            // The Alert is created through runLater because JavaFX dialogs must be built and shown
            // on the FX application thread.
            Platform.runLater(() -> alertInconsistentVersion());
        } else {
            System.out.println("[NLTool] the latest version of Advance/NanoLabo Tool is installed.");
        }
    }

    private static void alertInconsistentVersion() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText("Please install the latest version of \"Advance/NanoLabo Tool\".");
        alert.setContentText("NOT \"Advance/NanoLabo\", but \"Advance/NanoLabo Tool\".");

        // Replaces the default buttons so that only OK leads to opening the page; Cancel or
        // closing the dialog returns early.
        alert.getButtonTypes().clear();
        alert.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Optional<ButtonType> optButtonType = alert.showAndWait();
        if (optButtonType == null || !optButtonType.isPresent()) {
            return;
        }

        if (optButtonType.get() != ButtonType.OK) {
            return;
        }

        String url = null;
        if (Environments.isJapanese()) {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteJP();
        } else {
            url = Environments.getWebsites().getAdvanceNanoLaboWebsiteEN();
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        // Ensures exactly one slash before appending, e.g. a base ending in /en becomes
        // /en/latest/.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        String url_ = url + "latest/";

        // Browsing happens on a separate thread so that the FX thread, which runs this handler via
        // runLater, is not held up by the browser launch.
        Thread thread = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        desktop.browse(new URI(url_));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    private static File getDirectory(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return null;
        }

        File directory = null;
        // On macOS the folder lives under the application support location when one is returned;
        // otherwise, and on every other platform, the name is resolved against the working
        // directory.
        if (Environments.isMac()) {
            directory = Environments.getMacOS().getApplicationSupportDirectory(dirName);
            if (directory == null) {
                directory = new File(dirName);
            }
        } else {
            directory = new File(dirName);
        }

        return directory;
    }

    private static double readVersion(File file) {
        if (file == null) {
            return -1.0;
        }

        try {
            if (!file.isFile()) {
                return -1.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;
        }

        double version = 0.0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line counts; an empty file makes readLine return null, and the
            // resulting exception, like a non-numeric line, turns into -1.
            version = Double.parseDouble(reader.readLine().trim());

        } catch (Exception e) {
            e.printStackTrace();
            return -1.0;

        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
    }
}
