/*
 * Keeps the last renderer list and points it was given, and installs an overlay on the atoms
 * viewer that draws them each time the overlay runs. Points given before the atoms viewer is set
 * are kept and drawn once it arrives. Each point is passed through the viewer's projection and
 * filled as a square dot.
 */
package jalvazo.app.project.viewer.result.volume3d;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.viewer.result.volume3d.render.Volume3DRendererList;
import jalvazo.atoms.viewer.AtomsViewer;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * The controller of a volume viewer: it draws the points of a volume as small dots over the atoms
 * of its atoms viewer, projected as the atoms are, in the colours of a renderer list.
 */
public abstract class NLFXVolume3DViewerController<R extends Volume3DRendererList> extends NLFXAppController {

    /**
     * Side of each square dot in screen units.
     */
    private static final double DOT_SIZE = 4.0;

    private AtomsViewer atomsViewer;

    private R rendererListDrawn;

    private double[][] points;

    protected NLFXVolume3DViewerController() {
        super();

        this.atomsViewer = null;
        this.rendererListDrawn = null;
        this.points = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // not loaded from an FXML: nothing to initialize
    }

    void setAtomsViewer(AtomsViewer atomsViewer) {
        this.atomsViewer = atomsViewer;
        // Redraws what was stored earlier, so points given before the viewer existed appear now.
        this.showVolumePoints(this.rendererListDrawn, this.points);
    }

    /**
     * Draws the points {x, y, z, value} (null: none) over the atoms: a positive value in the list's
     * positive colour, a negative one in its negative colour.
     */
    protected void showVolumePoints(R rendererList, double[][] points) {
        this.rendererListDrawn = rendererList;
        this.points = points;

        if (this.atomsViewer != null) {
            // The overlay reads the fields when it runs, so a later call only needs to replace
            // them. A null list or null points make it draw nothing.
            this.atomsViewer.setOverlay((graphics, projection) -> this.drawPoints(graphics, projection));
        }
    }

    private void drawPoints(GraphicsContext graphics, UnaryOperator<double[]> projection) {
        if (this.rendererListDrawn == null || this.points == null) {
            return;
        }

        Color positiveColor = this.rendererListDrawn.getPositiveColor();
        Color negativeColor = this.rendererListDrawn.getNegativeColor();
        for (double[] point : this.points) {
            double[] position = projection.apply(point);
            // A value of exactly zero takes the positive colour.
            graphics.setFill(point[3] < 0.0 ? negativeColor : positiveColor);
            // The square is centred on the projected point: a point projected to (100, 50) is
            // filled from (98, 48) with side 4.
            graphics.fillRect(position[0] - 0.5 * DOT_SIZE, position[1] - 0.5 * DOT_SIZE, DOT_SIZE, DOT_SIZE);
        }
    }
}
