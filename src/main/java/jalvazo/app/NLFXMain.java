/*
 * Starts the JavaFX desktop application and supplies the static helpers every dialog uses for
 * stylesheets, title-bar icon, owner and modality. The JavaFX launcher calls init() before
 * start(). init() prepares files, binaries, proxy and SSH servers. start() loads the main window
 * from FXML and wires browser, atoms-dialog and Jupyter callbacks to the controller. It then shows
 * the window and starts licence, upgrade, download and file-opening work. The static mainStage,
 * set at the top of start(), is the owner every later dialog gets through initializeDialogOwner.
 */
package jalvazo.app;

import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.debug.NLFXDebugDialog;
import jalvazo.app.debug.NLFXDebugFactory;
import jalvazo.app.debug.NLFXDebugPane;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.icon.web.WebEngineFactory;
import jalvazo.app.license.NLFXLicenseChecker;
import jalvazo.app.macos.MacOSDequarantiner;
import jalvazo.app.ssh.OfflineDownloader;
import jalvazo.app.timer.NLFXTimer;
import jalvazo.app.upgrade.UpgradeChecker;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.env.Environments;
import jalvazo.com.fx.FXThread;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.proxy.ProxyServer;
import jalvazo.com.webbrowser.WebBrowserJxB;
import jalvazo.inquiry.InquiryManager;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.Shell32;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.PropertyConfigurator;

public final class NLFXMain extends Application {

    /**
     * Main window, assigned at the start of start(); while it is still null, dialogs get no owner
     * or modality, though their showing handler still runs.
     */
    private static Stage mainStage = null;

    public static void initializeStyleSheets(Scene scene) {
        // A null scene, or a null stylesheet list, leaves nothing to initialize.
        List<String> stylesheets = scene == null ? null : scene.getStylesheets();
        if (stylesheets != null) {
            NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);
        }
    }

    public static void initializeStyleSheets(Parent parent) {
        List<String> stylesheets = parent == null ? null : parent.getStylesheets();
        if (stylesheets != null) {
            NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);
        }
    }

    public static void initializeStyleSheets(Dialog<?> dialog) {
        DialogPane dialogPane = dialog == null ? null : dialog.getDialogPane();
        if (dialogPane == null) {
            return;
        }

        List<String> stylesheets = dialogPane == null ? null : dialogPane.getStylesheets();
        if (stylesheets == null) {
            return;
        }

        NLFXAppUtil.initializeDefaultStyleSheets(stylesheets);
        // Only Alerts get dialog stylesheets, with the flag true for ERROR alerts and false for
        // every other alert type.
        if (dialog instanceof Alert) {
            if (((Alert) dialog).getAlertType() == AlertType.ERROR) {
                NLFXAppUtil.initializeDialogStyleSheets(stylesheets, true);
            } else {
                NLFXAppUtil.initializeDialogStyleSheets(stylesheets, false);
            }
        }
    }

    public static void initializeTitleBarIcon(Stage stage) {
        NLFXAppUtil.initializeTitleBarIcon(stage);
    }

    public static <R> void initializeDialogOwner(Dialog<R> dialog) {
        // Casting null to Optional selects the private overload, and a null Optional means the
        // dialog is never closed automatically by the autopilot.
        NLFXMain.initializeDialogOwner(dialog, (Optional<R>) null);
    }

    public static <R> void initializeDialogOwner(Dialog<R> dialog, R defaultResult) {
        // A null defaultResult becomes an empty Optional, so in batch mode the dialog still closes
        // itself, with a null result.
        NLFXMain.initializeDialogOwner(dialog, Optional.ofNullable(defaultResult));
    }

    private static <R> void initializeDialogOwner(Dialog<R> dialog, Optional<R> defaultResult) {
        if (dialog == null) {
            return;
        }

        // Owner and modality are set only once the main stage exists; they must be set before the
        // dialog is first shown.
        if (mainStage != null) {
            dialog.initOwner(mainStage);
            dialog.initModality(Modality.APPLICATION_MODAL);
        }

        dialog.setOnShowing(event -> {
            // Restores a minimized main window so the modal dialog shown over it is visible.
            if (mainStage != null && mainStage.isIconified()) {
                mainStage.setIconified(false);
            }

            // Example: initializeDialogOwner(alert, ButtonType.OK) during an automatic batch run
            // shows the alert. On the next pulse it sets the result to OK and closes, so no user
            // input is needed.
            if (defaultResult != null && NLFXAutopilot.getInstance().isBatchRunningAutomatically()) {
                // Deferred with runLater so the result is set and the dialog closed after showing
                // finishes rather than inside the showing event.
                Platform.runLater(() -> {
                    dialog.setResult(defaultResult.isEmpty() ? null : defaultResult.get());
                    dialog.close();
                });
            }
        });
    }

    public NLFXMain() {
        super();
    }

    @Override
    public void init() {
        // The log files are set up before the first console output below.
        InitUtilSystemFiles.moveSystemFiles();
        InitUtilLogFiles.setLogFiles();

        System.out.println(new StringBuilder(">>> Initialize NanoLabo [").append(LocalDateTime.now()).append("]").toString());

        NLFXTimer.getInstance().start();

        DuplexMonitor.initialize();

        Environments.toEnglishLocale();
        Environments.getTempFiles().deleteTemporaryFiles();

        InitUtilCopyFiles.copyFiles();
        InitUtilLinuxBinaries.prepareLinuxBinaries();
        InitUtilBinaryPath.setBinaryPath();
        ProxyServer.getInstance().initialize();
        InitUtilSSHServers.initializeSSHServers();

        if (Environments.isWindows()) {
            try {
                // Sets an explicit AppUserModelID so the Windows taskbar groups the process under
                // that ID; catching Throwable also covers native linking errors, which are printed
                // and ignored.
                Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(new WString("AdvanceSoft.NanoLabo"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void start(final Stage stage) {
        System.out.println(new StringBuilder(">>> Start NanoLabo [").append(LocalDateTime.now()).append("]").toString());

        try {
            // Stored first so dialogs built during loading and wiring already get this stage as
            // owner.
            mainStage = stage;

            WebEngineFactory.getInstance().touchAllWebEngines();

            NLFXMainController controller = new NLFXMainController();
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXMain.fxml"));
            fxmlLoader.setController(controller);

            Parent root = fxmlLoader.load();
            Scene scene = new Scene(root);

            // Selects the Modena user-agent stylesheet before the default stylesheets are added to
            // the scene.
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);

            NLFXMain.initializeStyleSheets(scene);
            mainStage.setScene(scene);
            controller.setStage(mainStage);
            controller.setExplorer(new NLFXExplorer(controller));
            // Runs on certificate errors: the question is asked on the FX thread through FXThread,
            // and the answer is true only if YES was pressed; a closed alert or a null result
            // counts as false.
            JxBrowserDriver.setCertificateErrored(() -> {
                FXThread<Boolean> thread = new FXThread<Boolean>(() -> {
                    Alert alert = new Alert(AlertType.WARNING);
                    NLFXMain.initializeStyleSheets(alert);
                    NLFXMain.initializeDialogOwner(alert);
                    alert.getButtonTypes().clear();
                    alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
                    alert.setHeaderText("Certificate verification error.");
                    alert.setContentText("Use the certificate anyway?");
                    Optional<ButtonType> optButtonType = alert.showAndWait();
                    if (optButtonType != null && !optButtonType.isEmpty()) {
                        if (optButtonType.get() == ButtonType.YES) {
                            return true;
                        }
                    }
                    return false;
                });
                Boolean result = thread.getResult();
                return result == null ? false : result.booleanValue();
            });
            WebBrowserJxB.setSavingFileConverter(name -> {
                name = name == null ? null : name.trim();
                // Accepts only a bare file name ending in .upf, checked case-insensitively; for
                // example "Si.upf" maps to the pseudopotential folder, while "dir/Si.upf" fails
                // the getName comparison and returns null.
                if (name != null && name.toLowerCase().endsWith(".upf") && name.equals(new File(name).getName())) {
                    return new File(Environments.getFilePaths().getPseudosPath(), name);
                } else {
                    return null;
                }
            });
            WebBrowserJxB.setSearchingMaterial(text -> {
                text = text == null ? null : text.trim();
                // Blank or null search text is ignored rather than passed to the materials finder.
                if (text != null && !text.isEmpty()) {
                    controller.runMaterialsFinder(text);
                }
            });
            AtomsDialogInitializer.getInstance().setDialogInitializing(dialog -> {
                if (dialog != null) {
                    NLFXMain.initializeStyleSheets(dialog);
                    NLFXMain.initializeDialogOwner(dialog);
                    // Each atoms dialog gets the same styling and owner as other dialogs before it
                    // is placed on a tab.
                    controller.putDialogOntoTab(dialog);
                }
            });
            AtomsToJupyter.setJupyterOpening((jupyterMode, file) -> {
                // Only whether a file was given reaches the controller; the file itself is not
                // passed on.
                controller.showJupyter(jupyterMode, file != null);
            });

            // The inquiry manager starts only when DuplexMonitor does not report a possible second
            // running instance.
            if (!DuplexMonitor.getInstance().mayDuplex()) {
                InquiryManager.getInstance().start(controller);
            }

            NLFXMain.initializeTitleBarIcon(mainStage);
            mainStage.show();

            if (Environments.getDebug().isDebugDialog()) {
                NLFXDebugDialog debugDialog = NLFXDebugFactory.getInstance().getDialog(controller);
                if (debugDialog != null) {
                    debugDialog.show();
                }

            } else if (Environments.getDebug().isDebugPane()) {
                NLFXDebugPane debugPane = NLFXDebugFactory.getInstance().getPane(controller);
                Node debugNode = debugPane == null ? null : debugPane.getContent();
                // The debug pane is attached only when the FXML root is a BorderPane; a null pane
                // clears the right side.
                if (root instanceof BorderPane) {
                    ((BorderPane) root).setRight(debugNode);
                }
            }

            if (Environments.isMac()) {
                MacOSDequarantiner dequarantiner = MacOSDequarantiner.getInstance();
                if (dequarantiner != null && dequarantiner.isQuarantined()) {
                    dequarantiner.dequarantine();
                }
            }

            OfflineDownloader.getInstance(controller).start();
            NLFXLicenseChecker.getInstance(controller).checkLicenseLazy();
            UpgradeChecker.getInstance().checkToUpgrade();
            InitUtilNanoLaboTool.checkVersionOfNanoLaboTool();
            InitUtilOpenFiles.showInitialFiles(this, controller);

            // Shown non-blocking after the main window is visible, warning which features are
            // limited in a second instance.
            if (DuplexMonitor.getInstance().mayDuplex()) {
                Alert alert = new Alert(AlertType.WARNING);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Advance/NanoLabo is already running on this machine.");
                alert.setContentText(new StringBuilder("- Some properties which you will set in this process will not be saved.")
                        .append(System.lineSeparator()).append("- Python's API of Advance/NanoLabo does not work.")
                        .append(System.lineSeparator()).append("- Cookies of web browser does not work.")
                        .toString());
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Without its window the program tells the user and ends.
            if (!stage.isShowing()) {
                Alert alert = new Alert(AlertType.ERROR, e.toString());
                alert.setHeaderText("The program cannot start.");
                alert.showAndWait();
                Platform.exit();
            }
        }
    }

    public static void main(String[] args) {
        // Logging is configured from the bundled properties before launch, so init() and start()
        // already run with it.
        PropertyConfigurator.configure(NLFXMain.class.getResource("log4j.properties"));
        launch(args);
    }
}
