/*
 * Opens a project on two H atoms and drives ChangeCalculatorAction through its explorer pane,
 * which changeCalculator adds as a second child beside the project pane. Buttons are found and
 * pressed by their text, and every press must take the pane away again. The checks read the mode
 * saved in the project folder, the explorer's label, and the fixedX, fixedY and fixedZ properties
 * of the project cell's atoms.
 */
package jalvazo.app.project.viewer.changecalc;

import static jalvazo.FXTestSupport.onFX;
import static jalvazo.FXTestSupport.openProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

class ChangeCalculatorActionTest {

    /**
     * Close changes nothing; picking NNMetropolis keeps the mode in the folder, shows it, and fixes
     * an atom on all axes when it was fixed on any (a free atom stays free); picking the project's
     * own mode again is no change, so nothing is fixed. Each press uncovers the project view.
     */
    @Test
    void changesModeToNNMetropolis() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.1, 0.1, 0.1);
        cell.addAtom("H", 0.6, 0.6, 0.6);
        NLFXProjectController controller = openProject(cell);
        Project project = controller.getProject();
        Atom[] atoms = project.getCell().listAtoms();
        // Only atom 0 is fixed, on y alone, so one atom is partly fixed and one is free.
        atoms[0].setProperty("fixedY", true);

        onFX(() -> {
            // Parent of the project pane; open expects it to go from one child to two when the
            // explorer is shown.
            Parent totalPane = controller.getProjectPane().getParent();
            ChangeCalculatorAction action = new ChangeCalculatorAction(project, controller);

            Node explorer = this.open(action, totalPane);
            this.press(explorer, "Close");
            assertEquals(1, totalPane.getChildrenUnmodifiable().size());
            // After Close the mode is still QE and atom 0 is still free on x.
            assertEquals(ProjectMode.QE, project.getMode());
            assertFalse(atoms[0].booleanProperty("fixedX"));

            explorer = this.open(action, totalPane);
            this.press(explorer, "NNMetropolis");
            assertEquals(1, totalPane.getChildrenUnmodifiable().size());
            // Read back by reopening the project from its directory, so the new mode must have
            // been written there.
            assertEquals(ProjectMode.NNMetropolis, Project.openFile(project.getDirectory()).getMode());
            // The first node with style class label in the explorer names the calculator.
            assertEquals("Calculator: NNMetropolis", ((Label) explorer.lookup(".label")).getText());
            for (String key : List.of("fixedX", "fixedY", "fixedZ")) {
                assertTrue(atoms[0].booleanProperty(key));
                assertFalse(atoms[1].booleanProperty(key));
            }

            // Atom 1 is now fixed on z only; as the project is already on NNMetropolis, picking it
            // again leaves atom 1 free on x.
            atoms[1].setProperty("fixedZ", true);
            this.press(this.open(action, totalPane), "NNMetropolis");
            assertFalse(atoms[1].booleanProperty("fixedX"));
            controller.detach();
            return null;
        });
    }

    /**
     * changeCalculator must add exactly one pane to totalPane, at index 1, and that pane is
     * returned as the explorer.
     */
    private Node open(ChangeCalculatorAction action, Parent totalPane) {
        action.changeCalculator();
        List<Node> children = totalPane.getChildrenUnmodifiable();
        assertEquals(2, children.size());
        return children.get(1);
    }

    /**
     * Fires every node with style class button whose text matches; each such node is cast to
     * Button, and with no match nothing fires and no assertion fails.
     */
    private void press(Node explorer, String text) {
        for (Node node : explorer.lookupAll(".button")) {
            if (text.equals(((Button) node).getText())) {
                ((Button) node).fire();
            }
        }
    }
}
