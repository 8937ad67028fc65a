/*
 * Walks the user through an adsorption in three pages: choosing the adsorbate, finding sites of
 * one type, then placing adsorbates on them. Each page enables the next only after its step
 * succeeded. Any change on an earlier page (adsorbate, element or site type) disables the later
 * pages again. With the single radio selected, one adsorbate is placed as soon as sites are found
 * or the radio is turned on; otherwise rateBuild places adsorbates on a fraction of the sites,
 * read from rateField. Each step reports through messageLabel.
 */
package jalvazo.app.project.editor.modeler.adsorption;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorptionModeler.SiteType;
import jalvazo.atoms.element.ElementUtil;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;

/**
 * Controller of NLFXAdsorptionEditor.fxml, three pages enabled in turn: the adsorbate (a molecule,
 * or at index 0 a single atom of the element on adsElemButton), the site type, and the placement
 * (one adsorbate, or a fraction of the sites).
 */
public class NLFXAdsorptionEditorController extends NLFXAppController {

    /**
     * Symbol shown on adsElemButton until the user chooses another element.
     */
    private static final String DEFAULT_ELEMENT = "H";

    private AdsorptionModeler modeler;

    private NLFXAdsorptionEditorDriver driver;

    @FXML
    ComboBox<String> adsCombo;

    @FXML
    Button adsElemButton;

    @FXML
    Button adsNext;

    @FXML
    private Pane sitePane;

    @FXML
    ComboBox<String> siteCombo;

    @FXML
    Button siteNext;

    @FXML
    private Pane placePane;

    @FXML
    RadioButton sngRadio;

    @FXML
    RadioButton rateRadio;

    @FXML
    TextField rateField;

    @FXML
    Button rateBuild;

    @FXML
    private Label messageLabel;

    public NLFXAdsorptionEditorController(NLFXProjectController projectController, AdsorptionModeler modeler) {
        super(projectController == null ? null : projectController.getMainController());

        // Only the modeler is required; a null projectController just passes null to the
        // superclass.
        if (modeler == null) {
            throw new IllegalArgumentException("modeler is null.");
        }

        this.modeler = modeler;
        this.driver = null;
    }

    AdsorptionModeler getModeler() {
        return this.modeler;
    }

    public NLFXAdsorptionEditorDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXAdsorptionEditorDriver(this);
        }

        return this.driver;
    }

    /**
     * The editor is shown again: the working cell is the source cell again, back to the first page.
     */
    void initialize() {
        this.modeler.initialize();
        this.showPages(false, false, "");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (this.adsCombo != null) {
            // Items are added in the order of AdsorbateType.values(), which selectAdsorbate relies
            // on to turn the selected index back into a type.
            for (AdsorbateType adsorbateType : AdsorbateType.values()) {
                this.adsCombo.getItems().add(adsorbateType.getDisplayName());
            }
            this.adsCombo.getSelectionModel().select(0);
            this.adsCombo.valueProperty().addListener((o, oldValue, newValue) -> {
                if (this.adsElemButton != null) {
                    // The element button matters only for the single-atom entry at index 0.
                    this.adsElemButton.setDisable(this.adsCombo.getSelectionModel().getSelectedIndex() != 0);
                }
                this.showPages(false, false, "");
            });
        }

        if (this.adsElemButton != null) {
            this.adsElemButton.setText(DEFAULT_ELEMENT);
            this.adsElemButton.setOnAction(event -> this.chooseElement());
        }

        if (this.adsNext != null) {
            this.adsNext.setOnAction(event -> this.selectAdsorbate());
        }

        if (this.siteCombo != null) {
            // The item index is used directly as the position in SiteType.values(), so these
            // labels must follow that order.
            this.siteCombo.getItems().addAll("Top", "Bridge", "Hollow");
            this.siteCombo.getSelectionModel().select(0);
            this.siteCombo.valueProperty().addListener((o, oldValue, newValue) -> {
                if (this.placePane != null) {
                    this.placePane.setDisable(true);
                }
            });
        }

        if (this.siteNext != null) {
            this.siteNext.setOnAction(event -> this.findSites());
        }

        if (this.sngRadio != null) {
            this.sngRadio.setSelected(true);
            this.sngRadio.selectedProperty().addListener((o, oldValue, newValue) -> {
                // Places an adsorbate only when the radio becomes selected and the placement page
                // is already enabled, that is, after sites were found.
                if (newValue && this.placePane != null && !this.placePane.isDisable()) {
                    this.showMessage(this.modeler.adsorb(1) + " adsorbate");
                }
            });
        }

        if (this.rateRadio != null && this.rateField != null && this.rateBuild != null) {
            this.rateField.setText("0.5");
            // Bound rather than set, so the rate field and build button follow the rate radio
            // without further handlers; calling setDisable on them throws while they are bound.
            this.rateField.disableProperty().bind(this.rateRadio.selectedProperty().not());
            this.rateBuild.disableProperty().bind(this.rateRadio.selectedProperty().not());
            this.rateBuild.setOnAction(event -> this.adsorbByRate());
        }

        this.showPages(false, false, "");
    }

    private void showPages(boolean siteEnabled, boolean placeEnabled, String message) {
        if (this.sitePane != null) {
            this.sitePane.setDisable(!siteEnabled);
        }
        if (this.placePane != null) {
            this.placePane.setDisable(!placeEnabled);
        }

        this.showMessage(message);
    }

    private void showMessage(String message) {
        if (this.messageLabel != null) {
            this.messageLabel.setText(message);
        }
    }

    /**
     * The element of adsElemButton's text as its symbol ("o" -> "O"); an unknown one is left as is.
     */
    void updateAdsElemButton() {
        if (this.adsElemButton == null) {
            return;
        }

        // Goes through the atomic number so that every spelling the lookup accepts is shown in one
        // form; the pages are reset afterwards because the adsorbate on page one may now differ.
        String element = ElementUtil.toElementName(ElementUtil.getAtomicNumber(this.adsElemButton.getText()));
        if (element != null) {
            this.adsElemButton.setText(element);
        }

        this.showPages(false, false, "");
    }

    private void chooseElement() {
        TextInputDialog dialog = new TextInputDialog(this.adsElemButton.getText());
        NLFXMain.initializeStyleSheets(dialog);
        NLFXMain.initializeDialogOwner(dialog);
        dialog.setHeaderText("Element of the adsorbed atom");

        // showAndWait blocks until the dialog closes; cancelling gives an empty Optional and
        // leaves the element as it was.
        Optional<String> optElement = dialog.showAndWait();
        if (optElement != null && optElement.isPresent()) {
            this.adsElemButton.setText(optElement.get().trim());
            this.updateAdsElemButton();
        }
    }

    private void selectAdsorbate() {
        // Without a combo the index is -1, and no adsorbate is found.
        int index = this.adsCombo == null ? -1 : this.adsCombo.getSelectionModel().getSelectedIndex();
        List<AdsorbateType> adsorbateTypes = AdsorbateType.values();

        AdsorbateType adsorbateType = null;
        // Index 0 is not taken from the list; it is built as a single atom of the element on the
        // button.
        if (index == 0 && this.adsElemButton != null) {
            adsorbateType = AdsorbateType.getAtom(this.adsElemButton.getText());
        } else if (index > 0 && index < adsorbateTypes.size()) {
            adsorbateType = adsorbateTypes.get(index);
        }

        // Called even when the type is null, in which case the later pages stay disabled.
        this.modeler.setAdsorbate(adsorbateType);
        if (adsorbateType == null) {
            this.showPages(false, false, "Unknown adsorbate.");
        } else {
            this.showPages(true, false, "Adsorbate: " + adsorbateType.getDisplayName());
        }
    }

    private void findSites() {
        // A selected index of -1 (nothing selected) falls back to 0, the first site type.
        int index = this.siteCombo == null ? 0 : Math.max(0, this.siteCombo.getSelectionModel().getSelectedIndex());
        int numSites = this.modeler.findSites(SiteType.values()[index]);
        // The placement page is enabled only when at least one site was found; zero sites shows "0
        // sites" and keeps it disabled.
        this.showPages(true, numSites > 0, numSites + " sites");

        // Places one adsorbate right away here, because the radio listener fires only when the
        // selection changes, not while the radio is already selected.
        if (numSites > 0 && this.sngRadio != null && this.sngRadio.isSelected()) {
            this.showMessage(numSites + " sites, " + this.modeler.adsorb(1) + " adsorbate");
        }
    }

    private void adsorbByRate() {
        String text = this.rateField.getText();
        try {
            // Empty text is parsed as "" and ends in the invalid-rate message; the default 0.5 is
            // passed to adsorb as given.
            double rate = Double.parseDouble(text == null ? "" : text.trim());
            this.showMessage(this.modeler.adsorb(rate) + " adsorbates on " + this.modeler.getNumSites() + " sites");
        } catch (NumberFormatException e) {
            this.showMessage("Invalid rate: " + text);
        }
    }
}
