/*
 * Runs one Autopilot session: it asks for terms consent while that is still required, places an
 * input field over the project pane, and wires the field's send, stop and close buttons. Sending
 * reads the command and has the server convert it to source text on a new thread. It then returns
 * to the JavaFX thread to build a batch with NLFXAutopilotBatchFactory, hand it to NLFXAutopilot
 * and close the field. The server is chosen once per starter from a debug property, and stopping
 * asks that same server to stop, which the result handler checks first.
 */
package jalvazo.app.autopilot;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.server.NLFXAutopilotRealServer;
import jalvazo.app.autopilot.server.NLFXAutopilotServer;
import jalvazo.app.autopilot.server.NLFXAutopilotServerResult;
import jalvazo.app.autopilot.server.NLFXAutopilotTestServer;
import jalvazo.app.autopilot.ui.inputfield.NLFXAutopilotInputField;
import jalvazo.app.autopilot.ui.settingdialog.NLFXAutopilotTermsDialog;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/*
 * a class module when a dialog of Autopilot opens and closes.
 */
public final class NLFXAutopilotStarter {

    private static final String PROP_DEBUG_MODE = "autopilot_server_debug";
    private static final String PROP_ASK_TERMS = "autopilot_ask_terms";
    private static final String PROP_ASK_USER_DATA = "autopilot_ask_user_data";

    /**
     * Read once when the class loads, so changing the property later does not switch the server
     * for any starter created afterwards.
     */
    private static final boolean DEBUG_MODE = Environments.getProp().getBoolProperty(PROP_DEBUG_MODE, false);

    private NLFXProjectController projectController;

    private NLFXAutopilotServer autopilotServer = null;

    public NLFXAutopilotStarter(NLFXProjectController projectController) {
        super();

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }
        this.projectController = projectController;

        if (DEBUG_MODE) {
            this.autopilotServer = new NLFXAutopilotTestServer();

        } else {
            this.autopilotServer = new NLFXAutopilotRealServer();
        }
    }

    public void startAutopilot() {
        // Defaults to true. After the user agrees, the property is stored as false, so the terms
        // dialog appears only until the first agreement; declining returns without changing the
        // property.
        if (Environments.getProp().getBoolProperty(PROP_ASK_TERMS, true)) {
            NLFXAutopilotTermsDialog dialog = new NLFXAutopilotTermsDialog(true);
            boolean agreed = dialog.showAndAsk();
            if (!agreed) {
                return;
            }
            Environments.getProp().setProperty(PROP_ASK_TERMS, false);
        }

        NLFXAutopilotInputField inputField = null;
        try {
            inputField = new NLFXAutopilotInputField(this.projectController);

        } catch (IOException e) {
            // A load failure is only printed, and the method then returns without showing
            // anything.
            e.printStackTrace();
            inputField = null;
        }

        if (inputField == null) {
            return;
        }

        Node inputFieldNode = inputField.getNode();
        if (inputFieldNode == null) {
            return;
        }

        // An effectively final copy is needed so the send handler lambda can capture it.
        NLFXAutopilotInputField finalInputField = inputField;

        inputField.setOnSendButtonPressed(event -> {
            executeAutopilot(finalInputField);
        });

        inputField.setOnStopButtonPressed(event -> {
            stopAutopilot();
        });

        inputField.setOnCloseButtonPressed(event -> {
            endAutopilot();
        });

        NLFXMainController mainController = this.projectController.getMainController();
        if (mainController != null) {
            mainController.requestFocusOnTab();
        }

        // Covers the project pane with the field; endAutopilot undoes this through
        // recoverTotalPane.
        this.projectController.coverTotalPane(inputFieldNode);

        if (Environments.getProp().getBoolProperty(PROP_ASK_USER_DATA, true)) {
            // Deferred with runLater so the modal question appears after the field is placed and
            // this method has returned.
            Platform.runLater(() -> this.askPermittingUserData());
        }
    }

    private void endAutopilot() {
        this.projectController.recoverTotalPane();
    }

    private void executeAutopilot(NLFXAutopilotInputField inputField) {
        // The command is read here on the calling thread, before the worker thread starts.
        String command = inputField == null ? null : inputField.getInputCommand();

        // A new thread for each send keeps the server conversion off the JavaFX thread; nothing
        // here limits how many sends run at once.
        Thread thread = new Thread(() -> {
            this.executeAutopilot(command, inputField);
        });
        thread.start();
    }

    private void executeAutopilot(String command, NLFXAutopilotInputField inputField) {
        command = command == null ? null : command.trim();

        // A null or blank command skips the server and ends in the error branch with a null
        // message.
        NLFXAutopilotServerResult result = (command == null || command.isEmpty()) ? null
                : this.autopilotServer.convertToSource(command);

        // All updates to the field and the pane are posted back to the JavaFX application thread.
        Platform.runLater(() -> {
            // A stop by the user takes precedence over any result and ends the send without an
            // error.
            if (this.autopilotServer.isStoppedByUser()) {
                inputField.onEndingToSend(false, null);
                return;
            }

            if (result == null || result.isError()) {
                String errorMessage = result == null ? null : result.getErrorMessage();
                inputField.onEndingToSend(true, errorMessage);
                return;
            }

            String[] source = result.getSource();
            if (source == null || source.length < 1) {
                inputField.onEndingToSend(true, "Cannot convert command to Python code.");
                return;
            }

            NLFXAutopilotBatchFactory batchFactory = new NLFXAutopilotBatchFactory(this.projectController);
            NLFXAutopilotBatch batch = batchFactory.getBatch(source);
            if (batch == null) {
                inputField.onEndingToSend(true, "There are no legal Python codes.");
                return;
            }

            NLFXAutopilot.getInstance().offerBatch(batch);

            // The pane is restored only on success; on every error path the field stays open for
            // another try.
            endAutopilot();
            inputField.onEndingToSend(false, null);
        });
    }

    private void stopAutopilot() {
        if (this.autopilotServer != null) {
            this.autopilotServer.stop();
        }
    }

    private void askPermittingUserData() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        if (Environments.isJapanese()) {
            alert.setHeaderText("ご送信いただいた命令文を製品開発に活用することを許可する。");
            alert.setContentText("後で、設定画面にて変更することも可能です。");
        } else {
            alert.setHeaderText("Permission to use the submitted command text for product development.");
            alert.setContentText("You can also change it later in the settings window.");
        }

        alert.getButtonTypes().clear();
        alert.getButtonTypes().add(ButtonType.YES);
        alert.getButtonTypes().add(ButtonType.NO);

        Optional<ButtonType> optButtonType = alert.showAndWait();
        // Closing the dialog without pressing a button leaves the property set, so the question is
        // asked again on the next start.
        if (optButtonType == null || optButtonType.isPresent() == false) {
            return;
        }

        Boolean userData = null;
        if (optButtonType.get() == ButtonType.YES) {
            userData = true;

        } else if (optButtonType.get() == ButtonType.NO) {
            userData = false;

        }

        // The answer is applied and the property cleared only when YES or NO was pressed.
        if (userData != null) {
            NLFXAutopilot.getInstance().setPermittingUserData(userData);
            Environments.getProp().setProperty(PROP_ASK_USER_DATA, false);
        }
    }
}
