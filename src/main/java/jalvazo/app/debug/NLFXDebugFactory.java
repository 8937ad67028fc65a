/*
 * Hands out one shared factory, made lazily under a lock, which builds a new debug pane for a main
 * controller, or a dialog that wraps such a pane.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;

/**
 * Makes the debug views the debug settings ask for: a dialog or a pane beside the main window.
 */
public final class NLFXDebugFactory {

    private static NLFXDebugFactory instance = null;

    public static synchronized NLFXDebugFactory getInstance() {
        if (instance == null) {
            instance = new NLFXDebugFactory();
        }

        return instance;
    }

    private NLFXDebugFactory() {
    }

    /**
     * Gives null when the controller is null, because getPane then gives no pane; every call
     * builds a new pane and a new dialog.
     */
    public NLFXDebugDialog getDialog(NLFXMainController controller) {
        NLFXDebugPane pane = this.getPane(controller);
        return pane == null ? null : new NLFXDebugDialog(controller, pane);
    }

    public NLFXDebugPane getPane(NLFXMainController controller) {
        return controller == null ? null : new NLFXDebugPane(controller);
    }
}
