/*
 * Adds the program's style sheets to a scene's or dialog's style-sheet list and its icon to a
 * stage. Every resource is looked up relative to NLFXMain's package, and a resource that cannot be
 * found is skipped without error.
 */
package jalvazo.app;

import java.net.URL;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The program's style sheets and title-bar icon, all kept under resource/ beside NLFXMain.
 */
final class NLFXAppUtil {

    private static final String DEFAULT_STYLE = "resource/style/default.css";

    private static final String DIALOG_STYLE = "resource/style/dialog.css";

    private static final String DIALOG_ERROR_STYLE = "resource/style/dialog_error.css";

    private static final String ICON_IMAGE = "resource/image/icon_128.png";

    private NLFXAppUtil() {
    }

    static void initializeDefaultStyleSheets(List<String> stylesheets) {
        addStyleSheet(stylesheets, DEFAULT_STYLE);
    }

    /**
     * @param error true for an alert of an error: its sheet replaces the plain dialog sheet
     */
    static void initializeDialogStyleSheets(List<String> stylesheets, boolean error) {
        // Exactly one of the two dialog sheets is added per call, chosen by the flag.
        addStyleSheet(stylesheets, error ? DIALOG_ERROR_STYLE : DIALOG_STYLE);
    }

    static void initializeTitleBarIcon(Stage stage) {
        if (stage == null) {
            return;
        }

        URL url = NLFXMain.class.getResource(ICON_IMAGE);
        if (url != null) {
            // The icon is added on every call, so calling this twice on the same stage lists it
            // twice.
            stage.getIcons().add(new Image(url.toExternalForm()));
        }
    }

    private static void addStyleSheet(List<String> stylesheets, String name) {
        if (stylesheets == null) {
            return;
        }

        // A relative name resolves within NLFXMain's package, so "resource/style/default.css" is
        // looked up as jalvazo/app/resource/style/default.css.
        URL url = NLFXMain.class.getResource(name);
        String sheet = url == null ? null : url.toExternalForm();
        // A sheet already in the list is not added again, so repeated calls leave a single entry.
        if (sheet != null && !stylesheets.contains(sheet)) {
            stylesheets.add(sheet);
        }
    }
}
