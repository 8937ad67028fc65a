/*
 * FXML controller for the dual-slab view, in which two NLFXSlabMaker panes sit on either side of a
 * draggable center divider. initialize wires the injected panes. Slab widths are rebalanced
 * whenever the base pane resizes and while the divider is dragged; a drag is measured against
 * positions captured on mouse press. Callbacks from the slab makers refresh the arrow graphics and
 * the build button. The build button is enabled only when both makers report a slab, and it passes
 * the left design and both cells to an InterfaceAction created on first use. A driver, created on
 * first request, lets automated runs operate the view.
 */
package jalvazo.app.project.viewer.modeler.dualslabs;

import jalvazo.app.NLFXAppController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.modeler.interfacemodel.InterfaceAction;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.com.svg.SVGLibrary;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public final class NLFXDualSlabsViewerController extends NLFXAppController {

    private static final double GRAPHIC_SIZE = 20.0;

    private static final String GRAPHIC_CLASS = "piclight-button";

    private static final String GRAPHIC_STYLE = "-fx-opacity: 0.5";

    private static final double BUILD_GRAPHIC_SIZE = 24.0;

    private static final String BUILD_GRAPHIC_CLASS1 = "interface-button";

    private static final String BUILD_GRAPHIC_CLASS2 = "interface-active-button";

    private Cell rootCell;

    private NLFXProjectController projectController;

    private NLFXDualSlabsViewerDriver driver;

    /**
     * Scene x of the last mouse press on the divider; together with leftPosition and
     * rightPosition, the slab pane widths at that press, it is the origin for drag computations.
     */
    private double centerPosition;

    private double leftPosition;

    private double rightPosition;

    /**
     * Supplies the design and the lower cell passed to the interface action; its slab state drives
     * the lower arrows.
     */
    private NLFXSlabMaker leftSlabMaker;

    /**
     * Supplies the upper cell passed to the interface action; its slab state drives the upper
     * arrows.
     */
    private NLFXSlabMaker rightSlabMaker;

    /**
     * Null until the build button is first pressed.
     */
    private InterfaceAction interfaceAction;

    @FXML
    private BorderPane basePane;

    @FXML
    private BorderPane mediumPane;

    @FXML
    private BorderPane centerPane;

    @FXML
    private BorderPane leftSlabPane;

    @FXML
    private BorderPane rightSlabPane;

    @FXML
    private StackPane upperPane1;

    @FXML
    private StackPane upperPane2;

    @FXML
    private StackPane lowerPane1;

    @FXML
    private StackPane lowerPane2;

    /**
     * Protected so that the driver in this package can press it.
     */
    @FXML
    protected Button buildButton;

    /**
     * All four arguments are required; a null throws IllegalArgumentException, although the
     * superclass constructor has already run with a null main controller when projectController is
     * null.
     */
    protected NLFXDualSlabsViewerController(Cell rootCell, NLFXProjectController projectController,
            NLFXSlabMaker leftSlabMaker, NLFXSlabMaker rightSlabMaker) {

        super(projectController == null ? null : projectController.getMainController());

        if (rootCell == null) {
            throw new IllegalArgumentException("rootCell is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (leftSlabMaker == null) {
            throw new IllegalArgumentException("leftSlabMaker is null.");
        }

        if (rightSlabMaker == null) {
            throw new IllegalArgumentException("rightSlabMaker is null.");
        }

        this.rootCell = rootCell;
        this.projectController = projectController;
        this.driver = null;

        this.centerPosition = 0.0;
        this.leftPosition = 0.0;
        this.rightPosition = 0.0;

        this.leftSlabMaker = leftSlabMaker;
        this.rightSlabMaker = rightSlabMaker;
        this.leftSlabMaker.requestFocus();

        this.interfaceAction = null;
    }

    /**
     * Created on first call and cached, so every later call returns the same driver.
     */
    public NLFXDualSlabsViewerDriver getDriver() {
        if (this.driver == null) {
            this.driver = new NLFXDualSlabsViewerDriver(this);
        }

        return this.driver;
    }

    protected NLFXSlabMaker getLeftSlabMaker() {
        return this.leftSlabMaker;
    }

    protected NLFXSlabMaker getRightSlabMaker() {
        return this.rightSlabMaker;
    }

    /**
     * Either cell may be null; focus goes to the left maker when it receives a cell, otherwise to
     * the right maker when that one does, and otherwise stays where it was.
     */
    protected void initializeCells(Cell leftCell, Cell rightCell) {
        this.leftSlabMaker.initializeCell(leftCell);
        this.rightSlabMaker.initializeCell(rightCell);

        if (leftCell != null) {
            this.leftSlabMaker.requestFocus();
        } else if (rightCell != null) {
            this.rightSlabMaker.requestFocus();
        }
    }

    protected void clearCells() {
        this.leftSlabMaker.clearCell();
        this.rightSlabMaker.clearCell();
    }

    protected void setDesign(Design design) {
        this.leftSlabMaker.setDesign(design);
        this.rightSlabMaker.setDesign(design);
    }

    /**
     * Runs after FXML injection. Slab nodes are placed before the arrows and the build button read
     * the makers' current slab state, and the enable callbacks are registered last so that later
     * changes keep them in step.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupBasePane();
        this.setupCenterPane();
        this.setupSlabPane(this.leftSlabPane, this.leftSlabMaker);
        this.setupSlabPane(this.rightSlabPane, this.rightSlabMaker);

        this.setupUpperPanes();
        this.setupLowerPanes();

        this.setupBuildButton();
        this.setupSlabMakers();
    }

    /**
     * Scales the two slab panes so they share the width left over beside the center pane in their
     * current preferred-width ratio. For example, a base of 1000 with a center of 20 and
     * preferences of 300 and 100 gives 980 to share, at 0.75 and 0.25, so the panes become 735 and
     * 245. It returns early when a pane is missing, no width remains, or both preferences are
     * zero.
     */
    private void resizePanes() {
        if (this.basePane == null) {
            return;
        }

        if (this.centerPane == null) {
            return;
        }

        if (this.leftSlabPane == null) {
            return;
        }

        if (this.rightSlabPane == null) {
            return;
        }

        double fullWidth = this.basePane.getWidth();
        double centerWidth = this.centerPane.getWidth();
        double leftWidth = this.leftSlabPane.getPrefWidth();
        double rightWidth = this.rightSlabPane.getPrefWidth();

        fullWidth = Math.max(fullWidth, 0.0);
        centerWidth = Math.max(centerWidth, 0.0);
        leftWidth = Math.max(leftWidth, 0.0);
        rightWidth = Math.max(rightWidth, 0.0);

        double width1 = fullWidth - centerWidth;
        if (width1 <= 0.0) {
            return;
        }

        double width2 = leftWidth + rightWidth;
        if (width2 <= 0.0) {
            return;
        }

        double leftRate = leftWidth / width2;
        double rightRate = rightWidth / width2;

        leftWidth = width1 * leftRate;
        rightWidth = width1 * rightRate;

        // Raising each width to its maker's minimum can make the two together wider than width1.
        leftWidth = Math.max(leftWidth, this.leftSlabMaker.getMinWidth());
        rightWidth = Math.max(rightWidth, this.rightSlabMaker.getMinWidth());

        this.leftSlabPane.setPrefWidth(leftWidth);
        this.rightSlabPane.setPrefWidth(rightWidth);
    }

    private void setupBasePane() {
        if (this.basePane == null) {
            return;
        }

        // Each width change defers resizePanes with runLater; the separate call below sizes the
        // panes once after setup even if the width never changes.
        this.basePane.widthProperty().addListener(o -> Platform.runLater(() -> this.resizePanes()));

        Platform.runLater(() -> this.resizePanes());
    }

    private void setupCenterPane() {
        if (this.centerPane == null) {
            return;
        }

        // Records where the drag starts and how wide both slab panes are; the drag handler works
        // only from these values.
        this.centerPane.setOnMousePressed(event -> {
            if (event == null) {
                return;
            }

            if (this.rightSlabPane == null) {
                return;
            }

            this.centerPosition = event.getSceneX();

            this.leftPosition = this.leftSlabPane.getWidth();
            this.rightPosition = this.rightSlabPane.getWidth();
        });

        // Clears all five border slots, then groups the wider slab pane (the left one on a tie)
        // with the divider inside mediumPane and puts the other slab pane on the matching side of
        // basePane.
        this.centerPane.setOnMouseReleased(event -> {
            this.basePane.setLeft(null);
            this.basePane.setRight(null);

            this.mediumPane.setLeft(null);
            this.mediumPane.setRight(null);
            this.mediumPane.setCenter(null);

            if (this.leftSlabPane.getWidth() >= this.rightSlabPane.getWidth()) {
                this.mediumPane.setCenter(this.leftSlabPane);
                this.mediumPane.setRight(this.centerPane);
                this.basePane.setRight(this.rightSlabPane);
            } else {
                this.basePane.setLeft(this.leftSlabPane);
                this.mediumPane.setLeft(this.centerPane);
                this.mediumPane.setCenter(this.rightSlabPane);
            }
        });

        this.centerPane.setOnMouseDragged(event -> {
            if (event == null) {
                return;
            }

            if (this.basePane == null) {
                return;
            }

            if (this.centerPane == null) {
                return;
            }

            if (this.leftSlabPane == null) {
                return;
            }

            if (this.rightSlabPane == null) {
                return;
            }

            double fullWidth = this.basePane.getWidth();
            double centerWidth = this.centerPane.getWidth();

            // Clamps the pointer so that each side keeps its maker's minimum width measured from
            // the press. Example: a press at 500 with widths of 480 and 400 and minimums of 100
            // gives bounds of 120 and 800, so a drag to 850 is held at 800.
            double position = event.getSceneX();
            double position1 = +this.leftSlabMaker.getMinWidth() + this.centerPosition - this.leftPosition;
            double position2 = -this.rightSlabMaker.getMinWidth() + this.centerPosition + this.rightPosition;

            position = Math.max(position1, position);
            position = Math.min(position2, position);

            double deltaPosition = position - this.centerPosition;

            // The right width follows the drag, and the left takes the rest of the available
            // width. Continuing the example, a delta of 300 leaves the right pane at 100; with a
            // base of 900 and a center of 20, the left pane gets 780.
            double rightWidth = this.rightPosition - deltaPosition;
            rightWidth = Math.max(rightWidth, 0.0);
            rightWidth = Math.min(rightWidth, fullWidth - centerWidth);

            double leftWidth = fullWidth - centerWidth - rightWidth;
            leftWidth = Math.max(leftWidth, 0.0);
            leftWidth = Math.min(leftWidth, fullWidth - centerWidth);

            leftWidth = Math.max(leftWidth, this.leftSlabMaker.getMinWidth());
            rightWidth = Math.max(rightWidth, this.rightSlabMaker.getMinWidth());

            this.leftSlabPane.setPrefWidth(leftWidth);
            this.rightSlabPane.setPrefWidth(rightWidth);
        });
    }

    /**
     * Skips a missing pane; otherwise the maker's node, when present, becomes the pane's center.
     */
    private void setupSlabPane(BorderPane slabPane, NLFXSlabMaker slabMaker) {
        if (slabPane == null) {
            return;
        }

        Node slabNode = slabMaker == null ? null : slabMaker.getNode();

        if (slabNode != null) {
            slabPane.setCenter(slabNode);
        }
    }

    /**
     * The upper arrows follow the right maker's slab state, and the lower arrows below follow the
     * left maker's.
     */
    private void setupUpperPanes() {
        this.updateUpperPane(this.upperPane1, this.rightSlabMaker.isSlabEnabled());
        this.updateUpperPane(this.upperPane2, this.rightSlabMaker.isSlabEnabled());
    }

    private void setupLowerPanes() {
        this.updateLowerPane(this.lowerPane1, this.leftSlabMaker.isSlabEnabled());
        this.updateLowerPane(this.lowerPane2, this.leftSlabMaker.isSlabEnabled());
    }

    private void updateUpperPane(StackPane pane, boolean enable) {
        this.updateUpperLowerPane(pane, SVGLibrary.SVGData.ARROW_UP_TO_RIGHT, enable);
    }

    private void updateLowerPane(StackPane pane, boolean enable) {
        this.updateUpperLowerPane(pane, SVGLibrary.SVGData.ARROW_DOWN_TO_LEFT, enable);
    }

    /**
     * Replaces the pane's content with a single arrow graphic; the disabled state adds the
     * half-opacity style.
     */
    private void updateUpperLowerPane(StackPane pane, SVGLibrary.SVGData svgData, boolean enable) {
        if (pane == null) {
            return;
        }

        pane.getChildren().clear();

        if (enable) {
            pane.getChildren().add(SVGLibrary.getGraphic(svgData, GRAPHIC_SIZE, null, GRAPHIC_CLASS));
        } else {
            pane.getChildren().add(SVGLibrary.getGraphic(svgData, GRAPHIC_SIZE, GRAPHIC_STYLE, GRAPHIC_CLASS));
        }
    }

    private void setupBuildButton() {
        if (this.buildButton == null) {
            return;
        }

        String text = this.buildButton.getText();

        if (text != null) {
            this.buildButton.setText(new StringBuilder(" ").append(text).toString());
        }

        this.buildButton.setOnAction(event -> {
            // The InterfaceAction is created on the first press only; every press passes it the
            // current design and cells.
            if (this.interfaceAction == null) {
                this.interfaceAction = new InterfaceAction(this.rootCell, this.projectController);
            }
            this.interfaceAction.setDesign(this.leftSlabMaker.getDesign());
            this.interfaceAction.setLowerCell(this.leftSlabMaker.getCell());
            this.interfaceAction.setUpperCell(this.rightSlabMaker.getCell());

            this.interfaceAction.showModeler();
        });

        this.updateBuildButton();
    }

    /**
     * Style classes are removed in loops because each remove drops only one occurrence; after that
     * exactly one class is added, matching the enabled state and the gear graphic.
     */
    private void updateBuildButton() {
        if (this.buildButton == null) {
            return;
        }

        while (this.buildButton.getStyleClass().remove(BUILD_GRAPHIC_CLASS1)) {
        }

        while (this.buildButton.getStyleClass().remove(BUILD_GRAPHIC_CLASS2)) {
        }

        if (this.leftSlabMaker.isSlabEnabled() && this.rightSlabMaker.isSlabEnabled()) {
            this.buildButton.setDisable(false);
            this.buildButton.getStyleClass().add(BUILD_GRAPHIC_CLASS2);
            this.buildButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, BUILD_GRAPHIC_SIZE, null, BUILD_GRAPHIC_CLASS2));
        } else {
            this.buildButton.setDisable(true);
            this.buildButton.getStyleClass().add(BUILD_GRAPHIC_CLASS1);
            this.buildButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.GEAR, BUILD_GRAPHIC_SIZE, null, BUILD_GRAPHIC_CLASS1));
        }
    }

    /**
     * Each callback receives the maker's new slab state and refreshes that side's arrows and the
     * build button.
     */
    private void setupSlabMakers() {
        this.leftSlabMaker.setOnSlabEnabled(enable -> {
            this.updateLowerPane(this.lowerPane1, enable);
            this.updateLowerPane(this.lowerPane2, enable);
            this.updateBuildButton();
        });

        this.rightSlabMaker.setOnSlabEnabled(enable -> {
            this.updateUpperPane(this.upperPane1, enable);
            this.updateUpperPane(this.upperPane2, enable);
            this.updateBuildButton();
        });
    }
}
