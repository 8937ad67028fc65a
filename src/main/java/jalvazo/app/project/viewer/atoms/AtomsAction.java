/*
 * Static helpers shared by the atoms viewers; the private constructor keeps the class from being
 * instantiated.
 */
package jalvazo.app.project.viewer.atoms;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

/**
 * What the atoms viewers of a project share.
 */
public final class AtomsAction {

    /**
     * For example, visual bounds of 1920 x 1040 give a size of 0.6 x 1040 = 624.
     */
    private static final double SIZE_RATE = 0.6;

    private AtomsAction() {
    }

    /**
     * @return the preferred size of an atoms viewer: a part of the primary screen's shorter side
     */
    public static double getAtomsViewerSize() {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        return SIZE_RATE * Math.min(bounds.getWidth(), bounds.getHeight());
    }
}
