/*
 * Reads the server address from the settings and fetches its text on a daemon thread. It takes the
 * first whitespace-separated token as the latest version and compares it with the built-in
 * VERSION. An information alert, built on the FX thread, is shown only when that version is newer;
 * every other outcome is printed.
 */
package jalvazo.app.upgrade;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;
import jalvazo.matfinder.MatFinderHttp;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Asks the upgrade server (the setting "upgrade_url") for the latest version, whose first line of
 * text is the version number, and tells the user when it is newer than this program.
 */
public final class UpgradeChecker {

    private static final String PROP_UPGRADE_URL = "upgrade_url";

    private static final String VERSION = "3.0";

    private static UpgradeChecker instance = null;

    public static synchronized UpgradeChecker getInstance() {
        if (instance == null) {
            instance = new UpgradeChecker();
        }

        return instance;
    }

    private UpgradeChecker() {
    }

    /**
     * Runs in the background; without the setting it does nothing.
     */
    public void checkToUpgrade() {
        String url = Environments.getProp().getProperty(PROP_UPGRADE_URL, null);
        url = url == null ? null : url.trim();
        if (url == null || url.isEmpty()) {
            return;
        }

        // A final copy for the lambda, since url was reassigned above.
        String url_ = url;
        Thread thread = new Thread(() -> {
            String text = MatFinderHttp.getText(url_);
            // Text "3.1 release notes" gives "3.1"; null or blank text gives no version.
            String latest = text == null || text.isBlank() ? null : text.trim().split("\\s+")[0];
            if (latest == null) {
                System.out.println("[Upgrade] cannot get the latest version.");
                return;
            }

            try {
                if (!isNewer(latest, VERSION)) {
                    System.out.println("[Upgrade] the latest version is installed.");
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            System.out.println("[Upgrade] the version " + latest + " is available.");
            // The alert must be made and shown on the FX thread; show returns without waiting for
            // the alert to be closed.
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.INFORMATION);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("A new version " + latest + " is available.");
                alert.setContentText("This is the version " + VERSION + ".");
                alert.show();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Compares dotted numbers part by part: "3.0.1" is newer than "3.0", "2.9" is not.
     */
    private static boolean isNewer(String version, String current) {
        String[] parts = version.split("\\.");
        String[] currentParts = current.split("\\.");
        // A missing part counts as 0, so "3.0.0" against "3.0" is equal and gives false. "3.1"
        // against "3.0" differs at the second part and gives true.
        for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (part != currentPart) {
                return part > currentPart;
            }
        }

        return false;
    }
}
