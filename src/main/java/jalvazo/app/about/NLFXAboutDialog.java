package jalvazo.app.about;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

public class NLFXAboutDialog extends Dialog<ButtonType> implements Initializable {

    /**
     * Injected by FXMLLoader from the element with the matching fx:id; it stays null if the FXML
     * has no such element, which each setup method checks before use.
     */
    @FXML
    private ImageView imageView;

    @FXML
    private Text nanolaboText;

    @FXML
    private Label copyrightLabel;

    @FXML
    private TextArea textArea;

    public NLFXAboutDialog() {
        super();

        // Stylesheets and the owner window are applied to the pane before any content exists, so
        // the loaded content inherits them.
        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(false);
        this.setTitle("About Advance/NanoLabo 3.0");

        // Clearing first leaves Close as the only button, whatever the pane held by default.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().add(ButtonType.CLOSE);

        // Any failure while loading, including a missing FXML resource, is caught so the dialog
        // still opens and shows an error label in place of the content.
        Node node = null;
        try {
            node = this.createContent();

        } catch (Exception e) {
            node = new Label("ERROR: cannot show NLFXAboutDialog.");
            e.printStackTrace();
        }

        dialogPane.setContent(node);
        // Every button maps to a null result, so showAndWait yields an empty Optional no matter
        // how the dialog is closed.
        this.setResultConverter((buttonType) -> {
            return null;
        });
    }

    private Node createContent() throws IOException {
        // The FXML is looked up relative to this class's package, and the controller must be set
        // before load because load injects the fields and calls initialize on it.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXAboutDialog.fxml"));
        fxmlLoader.setController(this);

        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupImageView();
        this.setupNanolaboText();
        this.setupCopyrightLabel();
        this.setupTextArea();
    }

    private void setupImageView() {
        if (this.imageView == null) {
            return;
        }

        // The shadow is set as an inline CSS effect, so it applies even when the stylesheets
        // define none.
        this.imageView.setStyle("-fx-effect: dropshadow(gaussian, derive(black, 80.0%), 4.0, 0.3, 0.0em, 0.0em)");

        // The icon path is resolved relative to NLFXMain's package; when it is missing, the view
        // is left empty without an error.
        URL url = NLFXMain.class.getResource("resource/image/icon_128.png");
        String imageName = url == null ? null : url.toExternalForm();
        if (imageName == null || imageName.isEmpty()) {
            return;
        }

        Image image = null;
        try {
            image = new Image(imageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            return;
        }

        // The fit size equals the image's own pixel size, so a 128 by 128 icon is shown unscaled.
        this.imageView.setFitWidth(image.getWidth());
        this.imageView.setFitHeight(image.getHeight());
        this.imageView.setImage(image);
    }

    private void setupNanolaboText() {
        if (this.nanolaboText == null) {
            return;
        }

        // The FXML text is kept and only extended, for example "Title" becomes "Title 3.0"; a null
        // text gives " 3.0".
        String text = this.nanolaboText.getText();
        if (text == null) {
            text = "";
        }
        text += " 3.0";
        this.nanolaboText.setText(text);
    }

    private void setupCopyrightLabel() {
        if (this.copyrightLabel == null) {
            return;
        }

        String text = this.copyrightLabel.getText();
        if (text == null || text.isEmpty()) {
            return;
        }

        // replaceAll treats "mail" as a pattern and replaces every occurrence, so a label such as
        // "Contact: mail" becomes "Contact: " followed by the address from Environments.
        String mail = "mail";
        if (text.indexOf(mail) < 0) {
            return;
        }
        text = text.replaceAll(mail, Environments.getAdvanceSoft().getOfficialMail());
        this.copyrightLabel.setText(text);
    }

    private void setupTextArea() {
        if (this.textArea == null) {
            return;
        }

        // The platform line separator is used, so the text area breaks lines the same way as other
        // text on that system.
        String ls = System.lineSeparator();
        String name = "Advance/NanoLabo";
        String text = "";
        text += name + " is an integrated material simulation system." + ls;
        text += ls;
        text += "This system is developed as a JavaFX application, and requires JRE17" + ls;
        text += "or later version of runtime environment." + ls;
        text += ls;
        text += "The following external libraries are used:" + ls;
        text += "  - JALVAZO    (Apache License 2.0,     https://github.com/JALVAZO-team/jalvazo)" + ls;
        text += "  - exp4j    (Apache License 2.0,     http://www.objecthunter.net/exp4j/)" + ls;
        text += "  - Gson     (Apache License 2.0,     https://github.com/google/gson)" + ls;
        text += "  - JCodec   (FreeBSD License,        http://jcodec.org)" + ls;
        text += "  - Log4j    (Apache License 2.0,     https://logging.apache.org/log4j)" + ls;
        text += "  - JDOM     (JDOM License,           http://www.jdom.org/)" + ls;
        text += "  - JSch     (BSD-style license,      http://www.jcraft.com/jsch/)" + ls;
        text += "  - Spglib   (BSD-3-Clause license,   https://atztogo.github.io/spglib/)" + ls;
        text += "  - JSME     (BSD license,            http://peter-ertl.com/jsme/)" + ls;
        text += "  - NSMenuFX (BSD-3-Clause license,   https://github.com/codecentric/NSMenuFX/)" + ls;
        text += "  - RDKit    (BSD-3-Clause license,   https://github.com/rdkit/rdkit)" + ls;
        text += "  - JNA      (Apache License 2.0,     https://github.com/java-native-access/jna)" + ls;
        text += "  - JFA      (Apache License 2.0,     https://github.com/0x4a616e/jfa)" + ls;
        text += "  - ACE      (BSD-3-Clause license,   https://github.com/ajaxorg/ace-builds/)" + ls;
        text += "  - JxBrowser(https://teamdev.com/jxbrowser/), which includes some libraries of" + ls;
        text += "    Blink, FFmpeg, libsecret, and Wayland Protocols KDE components, supplied under LGPL." + ls;
        text += ls;
        text += "All of SVG icons are from FLATICON <http://www.flaticon.com>." + ls;

        this.textArea.setText(text);
    }
}
