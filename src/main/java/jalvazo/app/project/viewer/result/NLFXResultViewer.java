/*
 * Pairs a result's node with its controller. The result button calls reload on every open, and it
 * re-reads the result only when the controller implements ReloadableController; otherwise it does
 * nothing.
 */
package jalvazo.app.project.viewer.result;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.NLFXAppController;

import javafx.scene.Node;

/**
 * A viewer of a project's result, opened by an NLFXResultButton.
 */
public abstract class NLFXResultViewer<C extends NLFXAppController> extends NLFXAppComponent<C> {

    /**
     * A viewer's controller that reads its result again when the viewer reloads.
     */
    @FunctionalInterface
    public static interface ReloadableController {
        public abstract void reloadResult();
    }

    protected NLFXResultViewer(Node node, C controller) {
        super(node, controller);
    }

    /**
     * Reads the result again, through the controller when it is a ReloadableController.
     */
    protected void reload() {
        if (this.controller instanceof ReloadableController) {
            ((ReloadableController) this.controller).reloadResult();
        }
    }
}
