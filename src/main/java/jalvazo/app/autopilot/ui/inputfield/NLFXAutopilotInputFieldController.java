/*
 * Drives the autopilot input bar, where typed or spoken text goes out through a send button that
 * turns into a stop button while a request runs. Starting a send isolates the project, disables
 * the field and the voice button, and animates six progress circles. onEndingToSend runs on a stop
 * press or through the wrapper; it undoes all of that and can show an error alert. Voice input
 * records through VoiceInput and passes each status back onto the FX thread; the status fills the
 * field and may press send automatically. A per-day voice count kept in the environment properties
 * limits how many recordings can be made.
 */
package jalvazo.app.autopilot.ui.inputfield;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.server.NLFXAutopilotSpeechKey;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.com.voiceinput.VoiceInput;
import jalvazo.com.voiceinput.VoiceInputStatus;
import jalvazo.project.Project;

import java.net.URL;
import java.time.LocalDate;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public final class NLFXAutopilotInputFieldController extends NLFXAppController {

    private static final double GRAPHIC_SIZE_SEND = 20.0;
    private static final double GRAPHIC_SIZE_STOP = 21.0;
    private static final double GRAPHIC_SIZE_CLOSE = 18.0;
    private static final double GRAPHIC_SIZE_VOICE = 21.0;
    /**
     * Inset that moves the send graphic right and the close graphic left inside their BorderPane
     * wrappers.
     */
    private static final double GRAPHIC_MARGIN = 4.5;
    private static final String GRAPHIC_CLASS = "exec-graphic";

    private static final double LOGO_GRAPHIC_SIZE = 42.0;

    /**
     * There are three focus requests, each made after a 200 ms sleep, so the last one lands about
     * 600 ms after the call.
     */
    private static final int FOCUS_NUM_TRY = 3;
    private static final long FOCUS_BUFFER_TIME = 200L;

    private static final double PROGRESS_ANIME_TIME = 3000.0; // msec
    /**
     * Peak shadow radius: the sine in onStartingToSend scales between -20 and 20, and the sign
     * picks the shadow colour.
     */
    private static final double PROGRESS_CIRCLE_RADIUS = 20.0;

    private static final String PROP_VOICE_INPUT_TIME = "autopilot_voice_input_time";
    private static final String PROP_VOICE_INPUT_DATE = "autopilot_voice_input_date";
    private static final String PROP_VOICE_INPUT_NOW_COUNT = "autopilot_voice_input_now_count";
    private static final String PROP_VOICE_INPUT_MAX_COUNT = "autopilot_voice_input_max_count";
    private static final String PROP_VOICE_INPUT_SPACING_JP = "autopilot_voice_input_spacing_jp";
    /**
     * These values are read once when the class loads, so later property changes take effect only
     * in a new JVM. The defaults are 64 recordings a day, 20000 passed to inputTextFromVoice, and
     * no spacing kept for Japanese.
     */
    private static final int VOICE_INPUT_MAX = Environments.getProp().getIntProperty(PROP_VOICE_INPUT_MAX_COUNT, 64);
    private static final long VOICE_INPUT_TIME = Environments.getProp().getLongProperty(PROP_VOICE_INPUT_TIME, 20000L);
    private static final boolean VOICE_SPACING_JP = Environments.getProp().getBoolProperty(PROP_VOICE_INPUT_SPACING_JP, false);

    private static final double VOICE_ANIME_TIME = 4000.0; // msec
    private static final double VOICE_COLOR_RATE = 35.0;
    private static final String VOICE_STOP_CLASS = "voice-stop-button";

    /**
     * Refreshes first so that a count from an earlier day is reset before one is added. A negative
     * stored count is treated as 0, so -3 becomes 1.
     */
    private static void countUpVoiceInput() {
        refreshVoiceInputCount();

        int nowCount = Environments.getProp().getIntProperty(PROP_VOICE_INPUT_NOW_COUNT, 0);
        nowCount = Math.max(0, nowCount) + 1;

        Environments.getProp().setProperty(PROP_VOICE_INPUT_NOW_COUNT, nowCount);
    }

    /**
     * The count only rises after a finished voice input with non-empty text. Refusing here or
     * cancelling a recording uses nothing. A count equal to the maximum refuses.
     */
    private static boolean canVoiceInput() {
        refreshVoiceInputCount();

        int nowCount = Environments.getProp().getIntProperty(PROP_VOICE_INPUT_NOW_COUNT, 0);
        // With the default maximum of 64, stored counts from 0 to 63 allow a recording.
        if (nowCount < VOICE_INPUT_MAX) {
            return true;
        } else {
            return false;
        }
    }

    // resets the daily counter when the stored date is not today
    private static void refreshVoiceInputCount() {
        LocalDate today = LocalDate.now();
        // toString yields the ISO year-month-day form, so a plain string comparison is enough to
        // detect a new day.
        String nowDate = today == null ? null : today.toString();

        if (nowDate == null || nowDate.isEmpty()) {
            return;
        }

        String oldDate = Environments.getProp().getProperty(PROP_VOICE_INPUT_DATE, null);

        // Any change of date, including a clock moved backwards, resets the count to 0 and stores
        // the new date.
        if (oldDate == null || !nowDate.equals(oldDate)) {
            Environments.getProp().setProperty(PROP_VOICE_INPUT_DATE, nowDate);
            Environments.getProp().setProperty(PROP_VOICE_INPUT_NOW_COUNT, 0);
        }
    }


    /**
     * May be null; in that case sending skips project isolation.
     */
    private NLFXProjectController projectController;

    /**
     * True from onStartingToSend until onEndingToSend. While it is true, the send button acts as
     * stop and the voice button is ignored.
     */
    private boolean sending;
    private Timeline sendingTimeline;

    /**
     * Non-null only while a recording is active. The voice button uses it to choose between
     * starting and stopping, and the final status callback clears it.
     */
    private VoiceInput voiceInput;
    private Timeline voiceTimeline;

    @FXML
    private StackPane logoPane;

    @FXML
    private TextField inputField;

    @FXML
    private Button sendButton;

    @FXML
    private Button closeButton;

    @FXML
    private Button voiceButton;

    /**
     * Owner callbacks, each null until it is set. They run after this controller has already
     * switched its own state.
     */
    private EventHandler<ActionEvent> sendButtonPressed;
    private EventHandler<ActionEvent> stopButtonPressed;
    private EventHandler<ActionEvent> closeButtonPressed;

    @FXML
    private Circle progressCircle1;

    @FXML
    private Circle progressCircle2;

    @FXML
    private Circle progressCircle3;

    @FXML
    private Circle progressCircle4;

    @FXML
    private Circle progressCircle5;

    @FXML
    private Circle progressCircle6;

    /**
     * Only stores state. The FXML fields are injected later and are first used in initialize.
     */
    protected NLFXAutopilotInputFieldController(NLFXProjectController projectController) {
        super();
        this.projectController = projectController;
        this.sending = false;
        this.sendingTimeline = null;
        this.voiceInput = null;
        this.voiceTimeline = null;

        this.sendButtonPressed = null;
        this.stopButtonPressed = null;
        this.closeButtonPressed = null;
    }

    protected void setOnSendButtonPressed(EventHandler<ActionEvent> sendButtonPressed) {
        this.sendButtonPressed = sendButtonPressed;
    }

    protected void setOnStopButtonPressed(EventHandler<ActionEvent> stopButtonPressed) {
        this.stopButtonPressed = stopButtonPressed;
    }

    protected void setOnCloseButtonPressed(EventHandler<ActionEvent> closeButtonPressed) {
        this.closeButtonPressed = closeButtonPressed;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each setup step returns early if its FXML node is missing, so a layout without one of
        // these nodes still loads.
        this.setupLogoPane();
        this.setupInputField();
        this.setupSendButton();
        this.setupCloseButton();
        this.setupVoiceButton();

        this.visualizeProgressCircles(false);

        this.requestFocusOnInputField();
    }

    private void setupLogoPane() {
        if (this.logoPane == null) {
            return;
        }

        this.logoPane.getChildren().add(SVGLibrary.getGraphic(SVGLibrary.SVGData.NANOLABO,
                LOGO_GRAPHIC_SIZE));
    }

    private void setupInputField() {
        if (this.inputField == null) {
            return;
        }

        String text = this.inputField.getPromptText();
        if (text != null && !text.isBlank()) {
            this.inputField.setTooltip(new Tooltip(text));
        }

        // Enter sends unless the send button is disabled, and Shift+Enter does not. Escape acts
        // like the close button.
        this.inputField.setOnKeyPressed(event -> {
            if (event == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                // pressButton runs the button's own action handler, so Enter goes through the same
                // empty-text check and send/stop toggle as a click.
                if (!event.isShiftDown() && this.sendButton != null && !this.sendButton.isDisable()) {
                    this.pressButton(this.sendButton);
                }

            } else if (event.getCode() == KeyCode.ESCAPE) {
                // closeButton may be null; pressButton then does nothing.
                this.pressButton(this.closeButton);
            }
        });
    }

    // retries a few times, since the field may not be focusable right away
    private void requestFocusOnInputField() {
        if (this.inputField == null) {
            return;
        }

        // The sleeps happen on a separate thread so the FX thread is not blocked. Each focus
        // request is posted back with runLater because scene nodes must be touched on the FX
        // thread. An interrupt only prints the trace and moves on to the next attempt.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < FOCUS_NUM_TRY; i++) {
                try {
                    Thread.sleep(FOCUS_BUFFER_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Platform.runLater(() -> {
                    this.inputField.requestFocus();
                });
            }
        });

        thread.start();
    }

    /**
     * Returns the trimmed text, so "  ls  " becomes "ls" and blank input becomes empty. It returns
     * null only when the field is missing.
     */
    protected String getInputCommand() {
        String text = this.inputField == null ? null : this.inputField.getText();
        return text == null ? null : text.trim();
    }

    private void setupSendButton() {
        if (this.sendButton == null) {
            return;
        }

        this.sendButton.setText("");
        this.sendButton.setTooltip(new Tooltip("send message to AI"));

        this.sending = false;
        this.updateSendButton();

        // One handler serves both roles. While idle it sends non-empty input. While sending it
        // ends the send itself before telling the owner to stop, so the UI resets even if the stop
        // handler does nothing.
        this.sendButton.setOnAction(event -> {
            if (!this.sending) {
                String inputCommand = this.getInputCommand();
                if (inputCommand == null || inputCommand.isEmpty()) {
                    return;
                }

                // State switches before the owner handler runs, so the owner already sees the
                // field disabled and the stop graphic in place.
                this.onStartingToSend();

                if (this.sendButtonPressed != null) {
                    this.sendButtonPressed.handle(event);
                }

            } else {
                this.onEndingToSend(false, null);

                if (this.stopButtonPressed != null) {
                    this.stopButtonPressed.handle(event);
                }
            }
        });
    }

    /**
     * Rebuilds the graphic from the sending flag and must be called after every change to sending.
     * It requires sendButton to be set.
     */
    private void updateSendButton() {
        Node graphic = null;

        if (this.sending) {
            graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.STOP,
                    GRAPHIC_SIZE_STOP, null, GRAPHIC_CLASS);
        } else {
            graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.SEND,
                    GRAPHIC_SIZE_SEND, null, GRAPHIC_CLASS);
        }

        // Wrapping the graphic in a BorderPane lets the margin shift it without changing the
        // button's own padding.
        BorderPane.setMargin(graphic, new Insets(0.0, 0.0, 0.0, GRAPHIC_MARGIN));
        this.sendButton.setGraphic(new BorderPane(graphic));
    }

    private void setupCloseButton() {
        if (this.closeButton == null) {
            return;
        }

        this.closeButton.setText("");
        this.closeButton.setTooltip(new Tooltip("close"));

        Node graphic = SVGLibrary.getGraphic(SVGLibrary.SVGData.CLOSE,
                GRAPHIC_SIZE_CLOSE, null, GRAPHIC_CLASS);
        BorderPane.setMargin(graphic, new Insets(0.0, GRAPHIC_MARGIN, 0.0, 0.0));
        this.closeButton.setGraphic(new BorderPane(graphic));

        // Closing during a send first presses send, which in that state ends the send and calls
        // the stop handler; the close handler then runs.
        this.closeButton.setOnAction(event -> {
            if (this.sending) {
                this.pressButton(this.sendButton);
            }

            if (this.closeButtonPressed != null) {
                this.closeButtonPressed.handle(event);
            }
        });
    }

    private void visualizeProgressCircles(boolean visible) {
        if (this.progressCircle1 != null) {
            this.progressCircle1.setVisible(visible);
        }
        if (this.progressCircle2 != null) {
            this.progressCircle2.setVisible(visible);
        }
        if (this.progressCircle3 != null) {
            this.progressCircle3.setVisible(visible);
        }
        if (this.progressCircle4 != null) {
            this.progressCircle4.setVisible(visible);
        }
        if (this.progressCircle5 != null) {
            this.progressCircle5.setVisible(visible);
        }
        if (this.progressCircle6 != null) {
            this.progressCircle6.setVisible(visible);
        }
    }

    private void onStartingToSend() {
        if (this.projectController != null) {
            Project project = this.projectController.getProject();
            NLFXMainController mainController = this.projectController.getMainController();
            // isolateProject is called with true here and with false in onEndingToSend, so the two
            // calls must stay paired.
            if (project != null && mainController != null) {
                mainController.isolateProject(true, project);
            }
        }

        this.sending = true;
        this.updateSendButton();
        if (this.inputField != null) {
            this.inputField.setDisable(true);
        }
        if (this.voiceButton != null) {
            this.voiceButton.setDisable(true);
        }
        this.visualizeProgressCircles(true);

        // each circle gets a shadow whose size follows a phase-shifted sine wave
        SimpleDoubleProperty theta = new SimpleDoubleProperty(0.0);
        theta.addListener(observable -> {
            String[] styles = new String[6];
            final double theta0 = theta.get();
            // dtheta is 2π/6, so the six circles are 60 degrees apart and the wave travels around
            // them. At theta0 = 0, circle 1 has radius 0 and no style, and circle 2 has 20·sin 60°
            // ≈ 17.3 with an orangered shadow. Circle 5 has ≈ -17.3 and gets a -fx-base shadow of
            // 17.3.
            final double dtheta = Math.PI * 2.0 / styles.length;

            for (int i = 0; i < styles.length; i++) {
                final double theta1 = dtheta * i;
                double radius = PROGRESS_CIRCLE_RADIUS * Math.sin(theta0 + theta1);

                // A near-zero radius clears the inline style instead of producing a tiny shadow.
                if (Math.abs(radius) < 0.1) {
                    styles[i] = null;

                } else if (radius > 0.0) {
                    styles[i] = new StringBuilder("-fx-effect: dropshadow(gaussian, orangered, ")
                            .append(radius).append(", 0.4, 0.0em, 0.0em)").toString();

                } else {
                    styles[i] = new StringBuilder("-fx-effect: dropshadow(gaussian, -fx-base, ")
                            .append(-radius).append(", 0.4, 0.0em, 0.0em)").toString();
                }
            }

            if (this.progressCircle1 != null) {
                this.progressCircle1.setStyle(styles[0]);
            }
            if (this.progressCircle2 != null) {
                this.progressCircle2.setStyle(styles[1]);
            }
            if (this.progressCircle3 != null) {
                this.progressCircle3.setStyle(styles[2]);
            }
            if (this.progressCircle4 != null) {
                this.progressCircle4.setStyle(styles[3]);
            }
            if (this.progressCircle5 != null) {
                this.progressCircle5.setStyle(styles[4]);
            }
            if (this.progressCircle6 != null) {
                this.progressCircle6.setStyle(styles[5]);
            }
        });

        // theta runs from 0 to 2π over 3000 ms and restarts indefinitely, so the pattern repeats
        // every three seconds.
        KeyValue keyValue = new KeyValue(theta, Math.PI * 2.0);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(PROGRESS_ANIME_TIME), keyValue);

        // Stops any earlier timeline so that a second start does not leave two animations writing
        // the same styles.
        if (this.sendingTimeline != null) {
            this.sendingTimeline.stop();
        }
        this.sendingTimeline = new Timeline();
        this.sendingTimeline.setCycleCount(Timeline.INDEFINITE);
        this.sendingTimeline.getKeyFrames().add(keyFrame);

        this.sendingTimeline.playFromStart();
    }

    /**
     * Reverses onStartingToSend. Running it when no send is active only re-enables the controls,
     * clears the styles and, if asked, shows the alert.
     */
    protected void onEndingToSend(boolean error, String errorMessage) {
        if (this.projectController != null) {
            Project project = this.projectController.getProject();
            NLFXMainController mainController = this.projectController.getMainController();
            if (project != null && mainController != null) {
                mainController.isolateProject(false, project);
            }
        }

        this.sending = false;
        this.updateSendButton();
        if (this.inputField != null) {
            this.inputField.setDisable(false);
        }
        if (this.voiceButton != null) {
            this.voiceButton.setDisable(false);
        }
        // Focus goes through the delayed retries because the field has only just been re-enabled.
        this.requestFocusOnInputField();

        if (this.sendingTimeline != null) {
            this.sendingTimeline.stop();
            this.sendingTimeline = null;
        }

        // Styles are cleared after the timeline stops, so no later frame can set them again.
        if (this.progressCircle1 != null) {
            this.progressCircle1.setStyle(null);
        }
        if (this.progressCircle2 != null) {
            this.progressCircle2.setStyle(null);
        }
        if (this.progressCircle3 != null) {
            this.progressCircle3.setStyle(null);
        }
        if (this.progressCircle4 != null) {
            this.progressCircle4.setStyle(null);
        }
        if (this.progressCircle5 != null) {
            this.progressCircle5.setStyle(null);
        }
        if (this.progressCircle6 != null) {
            this.progressCircle6.setStyle(null);
        }
        this.visualizeProgressCircles(false);

        if (error) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Error in connecting the server to access AI.");
            if (errorMessage != null && !errorMessage.isBlank()) {
                alert.setContentText(errorMessage);
            }
            // show does not wait for the user, so this method returns while the alert is still
            // open.
            alert.show();
        }
    }

    private void setupVoiceButton() {
        if (this.voiceButton == null) {
            return;
        }

        this.voiceButton.setText("");
        this.voiceButton.setTooltip(new Tooltip("voice input"));

        this.voiceButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.MICROPHONE,
                GRAPHIC_SIZE_VOICE, null, GRAPHIC_CLASS));

        // A press during a send does nothing. A press during a recording only asks VoiceInput to
        // stop; the controls are restored in the status callback once voiceInput has been cleared.
        this.voiceButton.setOnAction(event -> {
            if (this.sending) {
                return;
            }

            if (this.voiceInput != null) {
                this.voiceInput.stop();

            } else {
                if (!canVoiceInput()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);
                    alert.setHeaderText(new StringBuilder("The daily limit (")
                            .append(VOICE_INPUT_MAX).append(") for voice input has been reached.")
                            .toString());
                    alert.show();
                    return;
                }

                // The field stays disabled until the STARTED status, and send and close stay
                // disabled until the recording ends. This keeps a send or a close from running
                // during a recording.
                if (this.inputField != null) {
                    this.inputField.setText("");
                    this.inputField.setDisable(true);
                    this.inputField.setEditable(false);
                }
                if (this.sendButton != null) {
                    this.sendButton.setDisable(true);
                }
                if (this.closeButton != null) {
                    this.closeButton.setDisable(true);
                }

                NLFXAutopilotSpeechKey speechKey = new NLFXAutopilotSpeechKey();
                this.voiceInput = new VoiceInput(speechKey);

                String voiceLang = NLFXAutopilot.getInstance().getVoiceLanguage();
                voiceLang = voiceLang == null ? null : voiceLang.trim();
                // An empty language, or a threshold of 0 or less, leaves VoiceInput's own setting
                // in place.
                if (voiceLang != null && !voiceLang.isEmpty()) {
                    this.voiceInput.setLanguage(voiceLang);
                }

                double voiceNoiseThr = NLFXAutopilot.getInstance().getVoiceNoiseThreshold();
                if (voiceNoiseThr > 0.0) {
                    this.voiceInput.setSilentLevel(voiceNoiseThr);
                }

                // Status callbacks are replayed on the FX thread. After each one, the controls are
                // restored if that status cleared voiceInput.
                this.voiceInput.inputTextFromVoice(VOICE_INPUT_TIME, (VoiceInputStatus status) -> {
                    Platform.runLater(() -> {
                        this.onVoiceInputStatusChanged(status);

                        if (this.voiceInput == null) {
                            if (this.inputField != null) {
                                this.inputField.setDisable(false);
                                this.inputField.setEditable(true);
                            }
                            if (this.sendButton != null) {
                                this.sendButton.setDisable(false);
                            }
                            if (this.closeButton != null) {
                                this.closeButton.setDisable(false);
                            }
                        }
                    });
                });
            }
        });
    }

    /**
     * Never returns null. For ja-JP, all whitespace is removed unless the spacing property is set,
     * so "a b  c" becomes "abc"; other languages are only trimmed.
     */
    private String getVoiceText() {
        if (this.voiceInput == null) {
            return "";
        }

        String text = this.voiceInput.getText();

        if ("ja-JP".equals(this.voiceInput.getLanguage())) {
            if (VOICE_SPACING_JP) {
                text = text == null ? "" : text.trim();
            } else {
                text = text == null ? "" : text.replaceAll("\\s+", "");
            }
        } else {
            text = text == null ? "" : text.trim();
        }

        return text;
    }

    private void onVoiceInputStatusChanged(VoiceInputStatus status) {
        // Statuses that arrive after FINISHED, STOPPED or ERROR have cleared voiceInput are
        // ignored.
        if (this.voiceInput == null) {
            return;

        } else if (status == VoiceInputStatus.STARTED) {
            // The field is enabled but left read-only during the recording, so recognised text can
            // be shown without the user editing it.
            if (this.inputField != null) {
                this.inputField.setDisable(false);
            }

            this.onVoiceInputStarted();

        } else if (status == VoiceInputStatus.HEARING) {
            String text = this.getVoiceText();
            if (this.inputField != null) {
                this.inputField.setText(text);
                this.inputField.requestFocus();
            }

        } else if (status == VoiceInputStatus.FINISHED) {
            String text = this.getVoiceText();
            if (this.inputField != null) {
                this.inputField.setText(text);
                this.inputField.requestFocus();
            }

            this.voiceInput = null;

            // Deferred to a later FX pulse, so the caller first restores the controls and the
            // field already holds the final text. The count rises only when that text is
            // non-empty.
            Platform.runLater(() -> {
                // A send that started in the meantime skips both the counting and the auto-send.
                if (this.sending) {
                    return;
                }

                String inputCommand = this.getInputCommand();
                if (inputCommand != null && !inputCommand.isEmpty()) {
                    countUpVoiceInput();

                    if (NLFXAutopilot.getInstance().isVoiceToSend()) {
                        this.pressButton(this.sendButton);
                    }
                }
            });

        } else if (status == VoiceInputStatus.STOPPED) {
            this.voiceInput = null;

        } else if (status == VoiceInputStatus.ERROR) {
            this.voiceInput = null;

            Alert alert = new Alert(Alert.AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Error in voice input.");
            alert.show();
        }

        // Any status that cleared voiceInput stops the pulse animation and removes the stop
        // styling.
        if (this.voiceInput == null) {
            this.onVoiceInputEnded();
        }
    }

    private void onVoiceInputStarted() {
        if (this.voiceButton != null) {
            // Adds the stop class only once and replaces any pulse that is already running.
            if (!this.voiceButton.getStyleClass().contains(VOICE_STOP_CLASS)) {
                this.voiceButton.getStyleClass().add(VOICE_STOP_CLASS);
            }
        }

        if (this.voiceTimeline != null) {
            this.voiceTimeline.stop();
        }

        // pulses the button color with a mix of sine harmonics
        SimpleDoubleProperty theta = new SimpleDoubleProperty(0.0);
        theta.addListener(observable -> {
            final double theta1 = theta.get();
            final double theta2 = 2.0 * theta1;
            final double theta3 = 3.0 * theta1;

            double sin1 = Math.sin(theta1);
            double sin2 = Math.sin(theta2);
            double sin3 = Math.sin(theta3);

            // Example: at theta1 = π/4 the sines are 0.707, 1 and 0.707, so rate =
            // 0.2×(0.707+3+0.707)×35 ≈ 30.9. That brightens dodgerblue by about 31 percent.
            double rate = 0.2 * (sin1 + 3.0 * sin2 + sin3) * VOICE_COLOR_RATE;
            // Locale.ROOT keeps a dot as the decimal separator, so the CSS still parses in locales
            // that write decimals with commas.
            String strRate = String.format(Locale.ROOT, "%.3f", rate).trim();

            if (this.voiceButton != null) {
                this.voiceButton.setStyle(new StringBuilder(
                        "-fx-background-color: derive(dodgerblue, ").append(strRate).append("%)")
                        .toString());
            }
        });

        // One full harmonic cycle takes 4000 ms and repeats until onVoiceInputEnded stops it.
        KeyValue keyValue = new KeyValue(theta, Math.PI * 2.0);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(VOICE_ANIME_TIME), keyValue);

        this.voiceTimeline = new Timeline();
        this.voiceTimeline.setCycleCount(Timeline.INDEFINITE);
        this.voiceTimeline.getKeyFrames().add(keyFrame);

        this.voiceTimeline.playFromStart();
    }

    private void onVoiceInputEnded() {
        if (this.voiceTimeline != null) {
            this.voiceTimeline.stop();
            this.voiceTimeline = null;
        }

        if (this.voiceButton != null) {
            this.voiceButton.setStyle(null);
        }

        if (this.voiceButton != null) {
            // Removes every copy of the class in case it was added more than once.
            while (this.voiceButton.getStyleClass().remove(VOICE_STOP_CLASS)) {
            }
        }
    }

    /**
     * Invokes the button's action handler directly with a new event, so it runs even when the
     * button is disabled.
     */
    private void pressButton(Button button) {
        if (button == null) {
            return;
        }

        EventHandler<ActionEvent> handler = button.getOnAction();
        if (handler != null) {
            handler.handle(new ActionEvent());
        }
    }
}
