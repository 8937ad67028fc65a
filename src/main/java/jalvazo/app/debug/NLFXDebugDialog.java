/*
 * Opens the debug pane in a separate window that does not block the main window. The window is
 * owned by the main stage when one exists, so it stays with it.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;

/**
 * A non-modal window showing the debug pane beside the main window.
 */
public class NLFXDebugDialog extends Dialog<ButtonType> {

    protected NLFXDebugDialog(NLFXMainController controller, NLFXDebugPane pane) {
        super();

        // Without a stage the dialog has no owner, but the controller itself must not be null.
        if (controller.getStage() != null) {
            this.initOwner(controller.getStage());
        }
        this.initModality(Modality.NONE);
        this.setTitle("Debug");
        NLFXMain.initializeStyleSheets(this);
        // CLOSE is what lets this dialog be closed, since a dialog without a closing button type
        // cannot close.
        this.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        this.getDialogPane().setContent(pane.getContent());
    }
}
