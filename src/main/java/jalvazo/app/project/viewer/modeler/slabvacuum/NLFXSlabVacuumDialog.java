/*
 * Lets the user set the vacuum below and above a slab live. Each slider's value listener sends
 * both current values to the modeler's setSlabVacuum, so the model follows the drag. The dialog is
 * non-modal and is owned by the viewer's window when there is one, so the viewer stays usable.
 * When it is hidden during a manually run autopilot batch, the batch is restarted with a true
 * result.
 */
package jalvazo.app.project.viewer.modeler.slabvacuum;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.viewer.modeler.Modeler;
import jalvazo.atoms.viewer.AtomsViewer;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

/**
 * A non-modal dialog of two sliders, the vacuum below and above the slab (Angstrom), applied to
 * the modeler's cell as they move. Each slider's context menu extends its range.
 */
public class NLFXSlabVacuumDialog extends Dialog<ButtonType> {

    /**
     * Lowest slider maximum in Angstrom. A larger starting vacuum gets twice itself, so 15 gives a
     * slider from 0 to 30.
     */
    private static final double MIN_RANGE = 20.0;

    private static final double SLIDER_WIDTH = 240.0;

    /**
     * Receives every slider move. The constructor rejects null for it.
     */
    private Modeler modeler;

    private Slider lowerSlider;

    private Slider upperSlider;

    public NLFXSlabVacuumDialog(Modeler modeler, double lowerVacuum, double upperVacuum) {
        super();

        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        // Each listener reads both slider fields. The initial value is set in the Slider
        // constructor, before the listener is added, so no listener runs while the second field is
        // still unset.
        this.lowerSlider = this.createSlider(lowerVacuum);
        this.upperSlider = this.createSlider(upperVacuum);

        GridPane gridPane = new GridPane();
        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);
        this.addSlider(gridPane, 0, "Lower vacuum (\u212B)", this.lowerSlider);
        this.addSlider(gridPane, 1, "Upper vacuum (\u212B)", this.upperSlider);

        this.setTitle("Vacuum of Slab");
        this.setHeaderText("Vacuum width below and above the slab, along c");
        this.getDialogPane().setContent(gridPane);
        this.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        NLFXMain.initializeStyleSheets(this);
        this.initModality(Modality.NONE);
        AtomsViewer atomsViewer = modeler.getAtomsViewer();
        Scene scene = atomsViewer == null ? null : atomsViewer.getScene();
        if (scene != null && scene.getWindow() != null) {
            this.initOwner(scene.getWindow());
        }

        // closing the dialog while a batch runs manually resumes it
        this.setOnHidden(event -> {
            if (NLFXAutopilot.getInstance().isBatchRunningManually()) {
                NLFXAutopilot.getInstance().restartBatchManually(new NLFXAutopilotResult(true));
            }
        });
    }

    private Slider createSlider(double vacuum) {
        Slider slider = new Slider(0.0, Math.max(MIN_RANGE, 2.0 * vacuum), vacuum);
        slider.setPrefWidth(SLIDER_WIDTH);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setMajorTickUnit(5.0);

        MenuItem extendItem = new MenuItem("Extend the range");
        // Each use doubles the maximum, from 20 to 40 to 80. The current value is left where it
        // is.
        extendItem.setOnAction(event -> slider.setMax(2.0 * slider.getMax()));
        slider.setContextMenu(new ContextMenu(extendItem));

        // Both values are sent on every change, so the modeler always gets the pair, whichever
        // slider moved.
        slider.valueProperty().addListener(o -> this.modeler.setSlabVacuum(this.lowerSlider.getValue(), this.upperSlider.getValue()));
        return slider;
    }

    private void addSlider(GridPane gridPane, int row, String title, Slider slider) {
        Label valueLabel = new Label();
        // The label is bound to the value, so it shows two decimals without a listener of its own.
        valueLabel.textProperty().bind(slider.valueProperty().asString("%.2f"));
        gridPane.addRow(row, new Label(title), slider, valueLabel);
    }

    public Slider getLowerSlider() {
        return this.lowerSlider;
    }

    public Slider getUpperSlider() {
        return this.upperSlider;
    }
}
