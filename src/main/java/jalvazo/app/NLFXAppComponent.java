/*
 * Base class that pairs a JavaFX node with its controller, either by taking an existing node or by
 * loading one from an FXML resource with the controller injected. Every constructor ends in
 * initialize, which rejects nulls and anchors the node to all four edges so that it fills an
 * AnchorPane parent. detach undoes the pairing by removing the node from its parent and dropping
 * the node, controller and loader references.
 */
package jalvazo.app;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public abstract class NLFXAppComponent<C extends NLFXAppController> {

    protected Node node;
    protected C controller;

    private FXMLLoader fxmlLoader;

    public NLFXAppComponent(Node node, C controller) {
        this.fxmlLoader = null;
        this.initialize(node, controller);
    }

    public NLFXAppComponent(URL urlFXML, C controller) throws IOException {
        this.fxmlLoader = null;

        Node node = this.createNodeByFXML(urlFXML, controller);
        this.initialize(node, controller);
    }

    public NLFXAppComponent(String fileFXML, C controller) throws IOException {
        if (fileFXML == null || fileFXML.trim().isEmpty()) {
            throw new IllegalArgumentException("file name of FXML is empty.");
        }

        this.fxmlLoader = null;

        // The name is resolved relative to the runtime subclass's package, since getClass()
        // returns that class; a name that is not found gives a null URL and then an
        // IllegalArgumentException.
        Node node = this.createNodeByFXML(this.getClass().getResource(fileFXML), controller);
        this.initialize(node, controller);
    }

    private Node createNodeByFXML(URL urlFXML, C controller) throws IOException {
        if (urlFXML == null) {
            throw new IllegalArgumentException("URL of FXML is empty.");
        }

        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        // The controller is set before load so that FXML handlers and injected fields bind to this
        // instance; for the same reason, the FXML must not declare its own controller class.
        this.fxmlLoader = new FXMLLoader(urlFXML);
        this.fxmlLoader.setController(controller);

        return this.fxmlLoader.load();
    }

    private void initialize(Node node, C controller) {
        if (node == null) {
            throw new IllegalArgumentException("node is null.");
        }

        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.node = node;
        this.controller = controller;

        // Zero anchors take effect only when the parent is an AnchorPane; other parents ignore
        // them.
        AnchorPane.setBottomAnchor(this.node, 0.0);
        AnchorPane.setTopAnchor(this.node, 0.0);
        AnchorPane.setLeftAnchor(this.node, 0.0);
        AnchorPane.setRightAnchor(this.node, 0.0);
    }

    public final Node getNode() {
        return this.node;
    }

    public final C getController() {
        return this.controller;
    }

    /**
     * After detach, getNode and getController return null; only Pane and Group parents have the
     * node removed, while any other parent keeps it.
     */
    public final void detach() {
        if (this.node != null) {

            Parent parent = this.node.getParent();
            if (parent instanceof Pane) {
                ((Pane) parent).getChildren().remove(this.node);
            }
            if (parent instanceof Group) {
                ((Group) parent).getChildren().remove(this.node);
            }

            this.node = null;
        }

        if (this.controller != null) {
            this.controller = null;
        }

        if (this.fxmlLoader != null) {
            this.fxmlLoader.setController(null);
            this.fxmlLoader = null;
        }
    }
}
