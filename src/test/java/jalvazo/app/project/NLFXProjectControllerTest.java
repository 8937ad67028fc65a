/*
 * Drives the project controller's back button through the app modes of a one-atom project on the
 * FX thread. A backing handler records each mode it is asked about and answers from a flag that
 * the test flips.
 */
package jalvazo.app.project;

import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

class NLFXProjectControllerTest {

    /**
     * '\u2190' is disabled in NORMAL; in a deeper mode it asks the backing handler, stays when it
     * says false, and otherwise goes back one mode, showing that mode's viewer again.
     */
    @Test
    void viewerButtonGoesBackOneMode() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        NLFXProjectController controller = openProject(cell);
        onFX(() -> {
            // false in NORMAL: there is no mode to go back from.
            assertFalse(controller.pushViewerButton());

            controller.setAppMode(AppMode.MODELER);
            controller.setAppMode(AppMode.MODELER.getNext());
            // A replacement viewer pane for the deeper mode, which going back must remove.
            controller.setViewerPane(new Label("ext"));
            List<AppMode> backings = new ArrayList<AppMode>();
            boolean[] answer = { false };
            // ArrayList.add always returns true, so the handler records the mode and answers with
            // answer[0].
            controller.setOnAppModeBacking(appMode -> backings.add(appMode) && answer[0]);

            // The handler said false: the push still returns true, but the mode stays.
            assertTrue(controller.pushViewerButton());
            assertEquals(AppMode.MODELER.getNext(), controller.getAppMode());
            answer[0] = true;
            assertTrue(controller.pushViewerButton());
            assertEquals(AppMode.MODELER, controller.getAppMode());
            assertEquals(List.of(AppMode.MODELER.getNext(), AppMode.MODELER.getNext()), backings);
            // The center StackPane again holds only the atoms viewer, and the label is gone.
            StackPane viewerPane = (StackPane) controller.getProjectPane().getCenter();
            assertEquals(List.of(controller.getAtomsViewer()), viewerPane.getChildren());

            assertTrue(controller.pushViewerButton());
            assertEquals(AppMode.NORMAL, controller.getAppMode());
            assertFalse(controller.pushViewerButton());
            // Detached so the project does not outlive the test.
            controller.detach();
            return null;
        });
    }
}
