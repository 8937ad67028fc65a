/*
 * Controls the main window: menu actions, the explorer pane and one tab per open project. A
 * project tab keeps its NLFXProjectController as user data, and every lookup (selected project,
 * listing, finding a tab, isolation) reads that back; the Jupyter tab holds a browser instead and
 * so counts as no project. Picking works through shared state: pickProject stores a callback, and
 * the tab-selection listener hands the next selected project to it and clears it. The materials
 * finder alternates between background threads for network work and the FX thread for dialogs and
 * tabs.
 */
package jalvazo.app;

import jalvazo.app.about.NLFXAboutDialog;
import jalvazo.app.autopilot.NLFXAutopilotStarter;
import jalvazo.app.autopilot.ui.settingdialog.NLFXAutopilotSettingDialog;
import jalvazo.app.explorer.NLFXExplorer;
import jalvazo.app.icon.web.WebEngineFactory;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.env.Environments;
import jalvazo.com.jupyter.JupyterMode;
import jalvazo.com.webbrowser.WebBrowserJxB;
import jalvazo.matfinder.matapi.MaterialData;
import jalvazo.matfinder.matapi.MaterialsAPI;
import jalvazo.matfinder.pubchem.ChemicalData;
import jalvazo.matfinder.pubchem.PubChem;
import jalvazo.project.Project;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Controller of NLFXMain.fxml, the main window: the menu bar, the explorer on the left and the
 * tabs of the open projects in the centre.
 */
public class NLFXMainController implements Initializable {

    private static final String PROP_JUPYTER_URL = "jupyter_url";

    /**
     * Set by setStage; it owns the file chooser and is null until then.
     */
    private Stage stage;

    private NLFXExplorer explorer;

    /**
     * Created on the first pickProject and reused afterwards.
     */
    private NLFXProjectPickingDialog pickingDialog;

    /**
     * Non-null only while a pick is pending; it is cleared before the callback runs.
     */
    private Consumer<Project> onProjectPicked;

    /**
     * The single Jupyter tab, or null when none is open; closing the tab clears it.
     */
    private Tab jupyterTab;

    @FXML
    private BorderPane basePane;

    @FXML
    private MenuItem openItem;

    @FXML
    private MenuItem findItem;

    @FXML
    private MenuItem autopilotItem;

    @FXML
    private MenuItem autopilotSettingItem;

    @FXML
    private MenuItem aboutItem;

    @FXML
    private TabPane tabPane;

    NLFXMainController() {
        this.stage = null;
        this.explorer = null;
        this.pickingDialog = null;
        this.onProjectPicked = null;
        this.jupyterTab = null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each FXML item is checked for null, so a view that lacks an item still loads without
        // that action.
        if (this.openItem != null) {
            this.openItem.setOnAction(event -> this.chooseModelFile());
        }

        if (this.findItem != null) {
            this.findItem.setOnAction(event -> this.askMaterialsFinder());
        }

        if (this.autopilotItem != null) {
            this.autopilotItem.setOnAction(event -> this.startAutopilot());
        }

        if (this.autopilotSettingItem != null) {
            this.autopilotSettingItem.setOnAction(event -> new NLFXAutopilotSettingDialog().showAndSet());
        }

        if (this.aboutItem != null) {
            this.aboutItem.setOnAction(event -> new NLFXAboutDialog().show());
        }

        if (this.tabPane != null) {
            // The callback is copied to a local and the picking is stopped before it runs, so a
            // callback that calls pickProject again is not cancelled afterwards. Selecting a tab
            // with no project, such as Jupyter, leaves the pick pending.
            this.tabPane.getSelectionModel().selectedItemProperty().addListener((o, oldTab, newTab) -> {
                Project project = this.getProject(newTab);
                Consumer<Project> onProjectPicked = this.onProjectPicked;
                if (project != null && onProjectPicked != null) {
                    this.stopPickingProject();
                    onProjectPicked.accept(project);
                }
            });
        }
    }

    public Stage getStage() {
        return this.stage;
    }

    void setStage(Stage stage) {
        this.stage = stage;
        if (this.stage != null) {
            this.stage.setTitle("jalvazo");
        }
    }

    void setExplorer(NLFXExplorer explorer) {
        this.explorer = explorer;
        if (this.basePane != null) {
            // Passing null removes whatever was on the left.
            this.basePane.setLeft(this.explorer == null ? null : this.explorer.getNode());
        }
    }

    private void startAutopilot() {
        // Does nothing when the selected tab is not a project tab, for example the Jupyter tab or
        // no tab at all.
        NLFXProjectController projectController = this.tabPane == null ? null
                : this.getProjectController(this.tabPane.getSelectionModel().getSelectedItem());
        if (projectController != null) {
            new NLFXAutopilotStarter(projectController).startAutopilot();
        }
    }

    private NLFXProjectController getProjectController(Tab tab) {
        Object data = tab == null ? null : tab.getUserData();
        // Any other user data, such as the Jupyter tab's browser, yields null.
        return data instanceof NLFXProjectController ? (NLFXProjectController) data : null;
    }

    private Project getProject(Tab tab) {
        NLFXProjectController projectController = this.getProjectController(tab);
        return projectController == null ? null : projectController.getProject();
    }

    private static boolean isSameProject(Project project1, Project project2) {
        if (project1 == null || project2 == null) {
            return false;
        }

        // Compares absolute paths as written, without resolving links or "..", so two paths to the
        // same folder written differently count as different projects.
        return project1 == project2 || project1.getDirectory().getAbsoluteFile().equals(project2.getDirectory().getAbsoluteFile());
    }

    private Tab findTab(Project project) {
        if (this.tabPane == null) {
            return null;
        }

        // Returns the first tab whose project matches; tabs with no project never match.
        for (Tab tab : this.tabPane.getTabs()) {
            if (isSameProject(this.getProject(tab), project)) {
                return tab;
            }
        }

        return null;
    }

    /**
     * @return the project of the selected tab, or null
     */
    public Project getSelectedProject() {
        return this.tabPane == null ? null : this.getProject(this.tabPane.getSelectionModel().getSelectedItem());
    }

    /**
     * @return the open projects, in the order of their tabs
     */
    public List<Project> listProjects() {
        List<Project> projects = new ArrayList<Project>();
        if (this.tabPane != null) {
            for (Tab tab : this.tabPane.getTabs()) {
                Project project = this.getProject(tab);
                if (project != null) {
                    projects.add(project);
                }
            }
        }

        return projects;
    }

    /**
     * Selects the project's tab, opening one first when the project has none.
     * @param refreshing true: the project is also refreshed on the explorer
     * @return the project the tab shows (the one already open for the same folder), or null when
     * it cannot be shown
     */
    public Project showProject(Project project, boolean refreshing) {
        if (project == null || this.tabPane == null) {
            return null;
        }

        Tab tab = this.findTab(project);
        // A new tab gets its user data before it is added, because adding it can select it at once
        // and fire the selection listener, which reads the project from that user data.
        if (tab == null) {
            NLFXProjectController projectController = new NLFXProjectController(this, project);
            FXMLLoader fxmlLoader = new FXMLLoader(NLFXProjectController.class.getResource("NLFXProject.fxml"));
            fxmlLoader.setController(projectController);
            try {
                tab = new Tab(project.getName(), fxmlLoader.load());
            } catch (IOException e) {
                e.printStackTrace();
                // When the view fails to load, no tab is added and the selection is unchanged.
                return null;
            }

            tab.setUserData(projectController);
            tab.setOnClosed(event -> projectController.detach());
            this.tabPane.getTabs().add(tab);
            System.out.println("[Main] open project " + project.getDirectory().getPath());
        }

        this.tabPane.getSelectionModel().select(tab);
        if (refreshing) {
            this.refreshProjectOnExplorer(project);
        }

        // Reading back from the tab means an already-open project for the same folder is returned
        // instead of the argument.
        return this.getProject(tab);
    }

    /**
     * Opens a model file or a project folder as a project tab. A file that cannot be opened gives
     * an error alert and no tab.
     * @return the project shown, or null
     */
    public Project openProjectFile(File file) {
        Project project = this.openProject(file);
        // The file is recorded on the explorer only when its project was shown.
        if (project != null && this.explorer != null) {
            this.explorer.addOpenedFile(file);
        }

        return project;
    }

    private Project openProject(File file) {
        if (file == null) {
            return null;
        }

        Project project = null;
        try {
            project = Project.openFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            // The alert's content is the exception message, which may be null.
            this.showError("Cannot open " + file.getName() + ".", e.getMessage());
            return null;
        }

        return this.showProject(project, true);
    }

    private void chooseModelFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open model file");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Model files", "*.cif", "*.xyz", "*.sdf", "*.mol", "*.vasp", "POSCAR*", "CONTCAR*"),
                new FileChooser.ExtensionFilter("All files", "*"));

        // showOpenDialog returns null when the user cancels.
        File file = fileChooser.showOpenDialog(this.stage);
        if (file != null) {
            this.openProjectFile(file);
        }
    }

    private void showError(String header, String content) {
        Alert alert = new Alert(AlertType.ERROR);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.show();
    }

    /**
     * While a project is isolated, the other tabs and the explorer are disabled.
     */
    public void isolateProject(boolean isolated, Project project) {
        if (this.tabPane != null) {
            for (Tab tab : this.tabPane.getTabs()) {
                // While isolated, every tab with a different project is disabled, including tabs
                // with no project (their project is null, so it never matches). Leaving isolation
                // enables them all again.
                tab.setDisable(isolated && !isSameProject(this.getProject(tab), project));
            }
        }

        if (this.explorer != null) {
            this.explorer.getNode().setDisable(isolated);
        }
    }

    public void requestFocusOnTab() {
        Tab tab = this.tabPane == null ? null : this.tabPane.getSelectionModel().getSelectedItem();
        Node content = tab == null ? null : tab.getContent();
        if (content != null) {
            content.requestFocus();
        }
    }

    /**
     * Once shown, the dialog is centred over the content of the selected tab.
     */
    void putDialogOntoTab(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }

        // Centring waits for DIALOG_SHOWN because the dialog's size is known only after it is
        // shown. For a tab content at screen x 100 and 800 wide, and a dialog 400 wide, x = 100 +
        // 0.5 × (800 − 400) = 300. Each call adds another handler.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, event -> {
            Tab tab = this.tabPane == null ? null : this.tabPane.getSelectionModel().getSelectedItem();
            Node content = tab == null ? null : tab.getContent();
            Bounds bounds = content == null ? null : content.localToScreen(content.getBoundsInLocal());
            if (bounds != null) {
                dialog.setX(bounds.getMinX() + 0.5 * (bounds.getWidth() - dialog.getWidth()));
                dialog.setY(bounds.getMinY() + 0.5 * (bounds.getHeight() - dialog.getHeight()));
            }
        });
    }

    public void refreshProjectOnExplorer(Project project) {
        if (project != null && this.explorer != null) {
            this.explorer.refreshFile(project.getDirectory());
        }
    }

    private void askMaterialsFinder() {
        TextInputDialog dialog = new TextInputDialog();
        NLFXMain.initializeStyleSheets(dialog);
        NLFXMain.initializeDialogOwner(dialog);
        dialog.setHeaderText("Find materials by formula, name or ID (e.g. NaCl, water, mp-22862).");
        Optional<String> optText = dialog.showAndWait();
        // Cancelling the dialog gives an empty Optional, so no search starts.
        if (optText != null && optText.isPresent()) {
            this.runMaterialsFinder(optText.get());
        }
    }

    /**
     * Searches the materials and the compounds services in the background, then lists what they
     * hold: the pick opens as a new project.
     */
    void runMaterialsFinder(String text) {
        text = text == null ? null : text.trim();
        if (text == null || text.isEmpty()) {
            return;
        }

        String query = text;
        System.out.println("[MaterialsFinder] search " + query);
        // The searches run on a daemon thread so the FX thread never waits on the network and the
        // thread does not keep the JVM alive at exit.
        Thread thread = new Thread(() -> {
            // Keyed by the name of the model file each would be written to.
            Map<String, Callable<String>> models = new LinkedHashMap<String, Callable<String>>();

            MaterialsAPI materialsAPI = MaterialsAPI.getAloneInstance(query);
            for (int i = 0; materialsAPI != null && i < materialsAPI.numMaterialIDs(); i++) {
                String id = materialsAPI.getMaterialID(i);
                // Only the IDs are fetched now; the model text is fetched later, and only for the
                // entry the user picks.
                models.put(id + ".cif", () -> {
                    MaterialData data = materialsAPI.getMaterialData(id);
                    return data == null ? null : data.getCIF();
                });
            }

            PubChem pubChem = PubChem.getAloneInstance(query);
            for (int i = 0; pubChem != null && i < pubChem.numChemicalIDs(); i++) {
                String id = pubChem.getChemicalID(i);
                models.put(id + ".xyz", () -> {
                    ChemicalData data = pubChem.getChemicalData(id);
                    return data == null ? null : data.getXYZ();
                });
            }

            // The dialog must be created on the FX thread, so the results are handed back with
            // runLater.
            Platform.runLater(() -> this.pickMaterial(query, models));
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void pickMaterial(String query, Map<String, Callable<String>> models) {
        if (models.isEmpty()) {
            // With no results, the alert has a header and no content.
            this.showError("No material is found for \"" + query + "\".", null);
            return;
        }

        // The first entry, a material when there is one, is selected by default.
        ChoiceDialog<String> dialog = new ChoiceDialog<String>(models.keySet().iterator().next(), models.keySet());
        NLFXMain.initializeStyleSheets(dialog);
        NLFXMain.initializeDialogOwner(dialog);
        dialog.setHeaderText("Materials found for \"" + query + "\": pick one to open as a project.");
        Optional<String> optName = dialog.showAndWait();
        if (optName == null || optName.isEmpty()) {
            return;
        }

        String name = optName.get();
        Callable<String> model = models.get(name);
        Thread thread = new Thread(() -> {
            File file = null;
            try {
                String text = model.call();
                // A null text is turned into an IOException, so it follows the same alert path as
                // a network or write failure.
                if (text == null) {
                    throw new IOException("the service has no model of " + name);
                }

                // Each pick is written to a new temporary folder, under the picked key as its file
                // name, so the project is opened from a file named like "mp-1.cif".
                file = new File(Environments.getTempFiles().createTemporaryDirectory(), name);
                Files.writeString(file.toPath(), text);
            } catch (Exception e) {
                e.printStackTrace();
                // The alert is posted to the FX thread, since this code runs on the fetch thread.
                Platform.runLater(() -> this.showError("Cannot get " + name + ".", e.getMessage()));
                return;
            }

            File file_ = file;
            Platform.runLater(() -> {
                // Not listed on the explorer: the file is deleted once its project is made.
                this.openProject(file_);
                // The file and then its folder are deleted after openProject returns, whether or
                // not the project opened; the folder delete only succeeds when the folder is
                // empty.
                file_.delete();
                file_.getParentFile().delete();
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens (or selects) a tab of the Jupyter page whose URL is the setting "jupyter_url"; it is
     * reloaded when a model file was just written for it.
     */
    void showJupyter(JupyterMode jupyterMode, boolean withFile) {
        if (this.tabPane == null) {
            return;
        }

        // The URL is read on every call, so a changed setting is used the next time the page
        // loads.
        String url = Environments.getProp().getProperty(PROP_JUPYTER_URL, null);
        url = url == null ? null : url.trim();
        if (url == null || url.isEmpty()) {
            this.showError("Jupyter is not set.", "Set its URL as \"" + PROP_JUPYTER_URL + "\" in the settings.");
            return;
        }

        // The mode is only logged; it does not change what is shown.
        System.out.println("[Jupyter] " + jupyterMode + ": " + url);
        // The first call creates the tab; later calls reuse it and reload the page only when
        // withFile is true. Closing the tab resets the field, so the next call creates a new tab.
        if (this.jupyterTab == null) {
            WebBrowserJxB browser = new WebBrowserJxB(WebEngineFactory.getInstance().getWebView(), url);
            this.jupyterTab = new Tab("Jupyter", browser.getNode());
            this.jupyterTab.setUserData(browser);
            this.jupyterTab.setOnClosed(event -> this.jupyterTab = null);
            this.tabPane.getTabs().add(this.jupyterTab);

        } else if (withFile) {
            ((WebBrowserJxB) this.jupyterTab.getUserData()).load(url);
        }

        this.tabPane.getSelectionModel().select(this.jupyterTab);
    }

    /**
     * Shows the picking dialog; the project whose tab the user selects next is handed on, unless
     * stopPickingProject ends the picking first.
     */
    public void pickProject(Consumer<Project> onPicked) {
        // A null callback is ignored and leaves any pending pick as it is.
        if (onPicked == null) {
            return;
        }

        if (this.pickingDialog == null) {
            this.pickingDialog = new NLFXProjectPickingDialog(this);
        }

        // A new callback replaces one that is still pending; only the latest one is called.
        this.onProjectPicked = onPicked;
        this.pickingDialog.showDialog();
    }

    /**
     * Safe to call when no pick is pending: it clears the callback and hides the dialog if it
     * exists.
     */
    void stopPickingProject() {
        this.onProjectPicked = null;
        if (this.pickingDialog != null) {
            this.pickingDialog.hideDialog();
        }
    }
}
