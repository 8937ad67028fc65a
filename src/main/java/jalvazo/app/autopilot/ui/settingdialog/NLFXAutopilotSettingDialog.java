/*
 * Builds a grid of controls filled from the NLFXAutopilot singleton's current values, and
 * showAndSet writes them back only when OK is pressed. Nothing is stored while the dialog is open,
 * so Cancel leaves every setting as it was. The noise threshold is the only field that is parsed.
 * It is stored after all the other settings, so a bad number affects only the threshold.
 */
package jalvazo.app.autopilot.ui.settingdialog;

import jalvazo.app.NLFXMain;
import jalvazo.app.autopilot.NLFXAutopilot;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Modal dialog of the Autopilot settings: semi-auto, direct running, the voice language, sending
 * after voice input, the noise threshold of voice input and the permission to use the user's
 * commands. OK stores them through NLFXAutopilot; the terms of use can be read from here.
 */
public final class NLFXAutopilotSettingDialog extends Dialog<ButtonType> {

    /**
     * Spacing between grid cells and padding around the grid, in pixels.
     */
    private static final double GRID_GAP = 8.0;
    private static final double GRID_INSET = 10.0;

    private CheckBox semiAutoCheck;

    private CheckBox directRunningCheck;

    private ComboBox<String> voiceLanguageCombo;

    private CheckBox voiceToSendCheck;

    private TextField noiseThresholdField;

    private CheckBox userDataCheck;

    public NLFXAutopilotSettingDialog() {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);

        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("Settings of Autopilot");

        // The default buttons are cleared first, so only OK and Cancel appear.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Values are read once here, so a dialog built earlier and shown later shows the values
        // from its construction.
        NLFXAutopilot autopilot = NLFXAutopilot.getInstance();

        this.semiAutoCheck = new CheckBox("Semi-auto: pause and let me edit where an operation can be done by hand");
        this.semiAutoCheck.setSelected(autopilot.isSemiAuto());

        this.directRunningCheck = new CheckBox("Run the operations at once, without listing them first");
        this.directRunningCheck.setSelected(autopilot.isDirectlyRunnable());

        // Editable, so any language code of the speech service can be typed.
        this.voiceLanguageCombo = new ComboBox<>();
        this.voiceLanguageCombo.getItems().addAll("en-US", "ja-JP");
        this.voiceLanguageCombo.setEditable(true);
        // A stored code that is not in the list still shows as the combo box's value.
        this.voiceLanguageCombo.setValue(autopilot.getVoiceLanguage());

        this.voiceToSendCheck = new CheckBox("Send the command when voice input ends");
        this.voiceToSendCheck.setSelected(autopilot.isVoiceToSend());

        // Shown through Double.toString, so 0.05 appears as "0.05" and 0.0001 as "1.0E-4", which
        // parseDouble reads back to the same value.
        this.noiseThresholdField = new TextField(Double.toString(autopilot.getVoiceNoiseThreshold()));

        this.userDataCheck = new CheckBox("Permit the use of the submitted commands for product development");
        this.userDataCheck.setSelected(autopilot.isPermittingUserData());

        Button termsButton = new Button("Terms of Use...");
        // The terms dialog is shown modally, and this dialog takes input again only after it
        // closes.
        termsButton.setOnAction(event -> new NLFXAutopilotTermsDialog(false).showAndWait());

        GridPane pane = new GridPane();
        pane.setHgap(GRID_GAP);
        pane.setVgap(GRID_GAP);
        pane.setPadding(new Insets(GRID_INSET));
        // Checkboxes span both columns, and each label sits in column 0 with its input in column
        // 1, one setting per row from 0 to 6.
        pane.add(this.semiAutoCheck, 0, 0, 2, 1);
        pane.add(this.directRunningCheck, 0, 1, 2, 1);
        pane.add(new Label("Voice language"), 0, 2);
        pane.add(this.voiceLanguageCombo, 1, 2);
        pane.add(this.voiceToSendCheck, 0, 3, 2, 1);
        pane.add(new Label("Noise threshold of voice (0 - 1)"), 0, 4);
        pane.add(this.noiseThresholdField, 1, 4);
        pane.add(this.userDataCheck, 0, 5, 2, 1);
        pane.add(termsButton, 0, 6);

        dialogPane.setContent(pane);
    }

    /**
     * Shows the dialog and stores the settings when OK is pressed. An unreadable noise threshold
     * keeps the stored one and warns the user; a blank language returns to the locale's default.
     */
    public void showAndSet() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        // Anything but OK stores nothing.
        if (optButtonType == null || optButtonType.isEmpty() || optButtonType.get() != ButtonType.OK) {
            return;
        }

        NLFXAutopilot autopilot = NLFXAutopilot.getInstance();
        // These are stored before the threshold is parsed, so a bad threshold does not undo them.
        autopilot.setSemiAuto(this.semiAutoCheck.isSelected());
        autopilot.setDirectlyRunnable(this.directRunningCheck.isSelected());
        // The editor's text, which holds a typed code even before the combo box commits it.
        autopilot.setVoiceLanguage(this.voiceLanguageCombo.getEditor().getText());
        autopilot.setVoiceToSend(this.voiceToSendCheck.isSelected());
        autopilot.setPermittingUserData(this.userDataCheck.isSelected());

        String threshold = this.noiseThresholdField.getText();
        threshold = threshold == null ? null : threshold.trim();
        try {
            // Surrounding spaces are trimmed first, so " 0.3 " stores 0.3, while "abc" or an empty
            // field throws and leads to the warning.
            autopilot.setVoiceNoiseThreshold(Double.parseDouble(threshold));
        } catch (NumberFormatException | NullPointerException e) {
            System.out.println("[Autopilot] noise threshold is not a number: " + threshold);

            Alert alert = new Alert(Alert.AlertType.WARNING);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("The noise threshold is not a number: " + threshold);
            // Reads the stored value again, which is unchanged because the setter never ran.
            alert.setContentText("The noise threshold is kept at " + autopilot.getVoiceNoiseThreshold() + ".");
            // show rather than showAndWait, so showAndSet returns while the warning is still open.
            alert.show();
        }
    }
}
