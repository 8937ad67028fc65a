/*
 * Builds a dialog of three text fields prefilled from the given index, with a header that names
 * the side when one is given. Its result converter turns OK into three parsed integers. Unlike the
 * slab maker's own check, an all-zero index is returned as it is.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXMain;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Asks the Miller index of a slab of the dual-slabs viewer; the result is the three integers, or
 * null when one is not an integer or the dialog is cancelled.
 */
public class NLFXSlabMillerDialog extends Dialog<int[]> {

    public NLFXSlabMillerDialog(int[] miller, String side) {
        super();

        // Example: " lower " gives the header "Miller index of the slab (lower)"; null or blank
        // adds nothing.
        side = side == null ? null : side.trim();

        TextField[] millerFields = new TextField[3];
        HBox hbox = new HBox(6.0, new Label("Miller Index"));
        for (int i = 0; i < 3; i++) {
            // Missing entries start at "0": {1, 1} gives fields 1, 1, 0.
            millerFields[i] = new TextField(miller == null || miller.length <= i ? "0" : Integer.toString(miller[i]));
            millerFields[i].setPrefColumnCount(3);
            hbox.getChildren().add(millerFields[i]);
        }

        this.setTitle("Miller Index");
        this.setHeaderText("Miller index of the slab" + (side == null || side.isEmpty() ? "" : " (" + side + ")"));
        this.getDialogPane().setContent(hbox);
        this.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        NLFXMain.initializeStyleSheets(this);
        NLFXMain.initializeDialogOwner(this);

        // Cancel or closing gives null, and so does any non-integer field, so the caller cannot
        // tell the two apart; " 2" parses as 2 after the trim.
        this.setResultConverter(buttonType -> {
            if (!ButtonType.OK.equals(buttonType)) {
                return null;
            }

            int[] result = new int[3];
            for (int i = 0; i < 3; i++) {
                try {
                    result[i] = Integer.parseInt(millerFields[i].getText().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            return result;
        });
    }
}
