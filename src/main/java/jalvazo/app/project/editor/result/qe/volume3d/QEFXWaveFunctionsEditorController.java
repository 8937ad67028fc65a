/*
 * Keeps the band field and labels in step with a wave-function viewer controller. initialize sets
 * the title, asks the viewer to call showBand whenever its renderer refreshes, and shows the
 * current band. On Enter, the typed band is handed to the viewer and then read back, so the viewer
 * decides what is accepted and the field always ends up showing the viewer's band.
 */
package jalvazo.app.project.editor.result.qe.volume3d;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.viewer.result.qe.volume3d.QEFXWaveFunctionsViewerController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Controller of QEFXWaveFunctionsEditor.fxml: the band field (Enter chooses the band typed; one
 * outside the band range is refused and the field shows the band again) and the range.
 */
public class QEFXWaveFunctionsEditorController extends NLFXAppController {

    private QEFXWaveFunctionsViewerController viewerController;

    @FXML
    private Label titleLabel;

    @FXML
    private TextField bandField;

    @FXML
    private Label rangeLabel;

    public QEFXWaveFunctionsEditorController(QEFXWaveFunctionsViewerController viewerController) {
        super();

        if (viewerController == null) {
            throw new IllegalArgumentException("viewerController is null.");
        }

        this.viewerController = viewerController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each FXML field is checked for null before use, so a layout that lacks a control still
        // works.
        if (this.titleLabel != null) {
            this.titleLabel.setText(this.viewerController.getTitle());
        }

        this.viewerController.setOnRendererRefreshed(rendererList -> this.showBand());
        this.showBand();
    }

    private void showBand() {
        if (this.rangeLabel != null) {
            int[] bandRange = this.viewerController.getBandRange();
            // Only the first two entries are used; for a range {1, 8} the label reads "(1 - 8)".
            boolean hasRange = bandRange != null && bandRange.length > 1;
            this.rangeLabel.setText(hasRange ? "(" + bandRange[0] + " - " + bandRange[1] + ")" : "");
        }

        if (this.bandField != null) {
            int bandIndex = this.viewerController.getBandIndex();
            // An index below 1 shows an empty field rather than a number.
            this.bandField.setText(bandIndex < 1 ? "" : Integer.toString(bandIndex));
        }
    }

    @FXML
    public void onBandAction(ActionEvent event) {
        if (this.bandField == null) {
            return;
        }

        String text = this.bandField.getText();
        text = text == null ? null : text.trim();

        // Null, empty or non-numeric text makes parseInt throw NumberFormatException, so it
        // becomes -1 and the viewer decides whether to take it.
        int bandIndex = -1;
        try {
            bandIndex = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            bandIndex = -1;
        }

        this.viewerController.setBandIndex(bandIndex);
        // A refused band is detected by reading back: if the viewer kept another index, the
        // refusal is logged and showBand puts the kept band back into the field.
        if (this.viewerController.getBandIndex() != bandIndex) {
            System.out.println("[Volume3D] band refused: " + text);
        }

        this.showBand();
    }
}
