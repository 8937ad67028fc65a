/*
 * Abstract base for FXML controllers that holds the optional main-window controller given at
 * construction; the no-argument constructor leaves it null.
 */
package jalvazo.app;

import javafx.fxml.Initializable;

/**
 * Base of the controllers of the program's FXML views. A controller that belongs to the main
 * window keeps its main controller; the others have none.
 */
public abstract class NLFXAppController implements Initializable {

    /**
     * Null for controllers outside the main window, so subclasses must check it before use.
     */
    protected NLFXMainController mainController;

    protected NLFXAppController() {
        this(null);
    }

    protected NLFXAppController(NLFXMainController mainController) {
        this.mainController = mainController;
    }

    public NLFXMainController getMainController() {
        return this.mainController;
    }
}
