/*
 * Runs the licence check on a daemon thread, then shows a non-modal warning on the FX thread
 * giving the reason the program counts as unlicensed. The reason depends on the server setting:
 * unset or blank, no answer, or an answer that cannot be verified, so every path ends unlicensed.
 * One checker is shared, and it is replaced whenever a different main controller asks for it.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.matfinder.MatFinderHttp;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The licence check. It asks the licence server named by the setting "license_server_url". This
 * build holds no licence key to verify an answer with, so the check always ends unlicensed; the
 * user is told why in a warning that does not block the window.
 */
public final class NLFXLicenseChecker {

    private static final String PROP_LICENSE_SERVER_URL = "license_server_url";

    private static NLFXLicenseChecker instance = null;

    /**
     * A different controller replaces the shared checker, so the warning is owned by the latest
     * controller's stage; a null controller leaves the alert without an owner.
     */
    public static synchronized NLFXLicenseChecker getInstance(NLFXMainController controller) {
        if (instance == null || instance.controller != controller) {
            instance = new NLFXLicenseChecker(controller);
        }

        return instance;
    }

    private NLFXMainController controller;

    private NLFXLicenseChecker(NLFXMainController controller) {
        this.controller = controller;
    }

    /**
     * Checks in the background, then warns on the FX thread.
     */
    public void checkLicenseLazy() {
        Thread thread = new Thread(() -> {
            String reason = this.checkLicense();
            System.out.println("[License] unlicensed: " + reason);
            // The alert must be built and shown on the FX thread, hence the hand-off from the
            // background thread.
            Platform.runLater(() -> this.showWarning(reason));
        });
        // As a daemon, the thread does not keep the program alive if the request hangs at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks the server and gives the reason the program is unlicensed.
     */
    String checkLicense() {
        String url = Environments.getProp().getProperty(PROP_LICENSE_SERVER_URL, null);
        // Surrounding whitespace is trimmed, so a value of only spaces counts as unset.
        url = url == null ? null : url.trim();
        if (url == null || url.isEmpty()) {
            return "no licence server is set.";
        }

        // A null text is taken as a refusal or no connection; any other answer, even an empty one,
        // leads to the last reason.
        if (MatFinderHttp.getText(url) == null) {
            return "the licence server refused or cannot be reached.";
        }

        return "the answer of the licence server cannot be verified without a licence key.";
    }

    private void showWarning(String reason) {
        Alert alert = new Alert(AlertType.WARNING);
        NLFXMain.initializeStyleSheets(alert);
        Stage stage = this.controller == null ? null : this.controller.getStage();
        if (stage != null) {
            alert.initOwner(stage);
        }
        // Non-modal and shown without waiting, so the main window stays usable while the warning
        // is open.
        alert.initModality(Modality.NONE);
        alert.setHeaderText("This program is not licensed.");
        alert.setContentText(reason);
        alert.show();
    }
}
