/*
 * Checks the Autopilot's statement parsing and batch endings on an 8-atom rock salt cell that is
 * opened before each test. offer, run, model and press come from NLFXAutopilotTestBase. The atom
 * count after each batch shows which statements actually ran.
 */
package jalvazo.app.autopilot;

import static jalvazo.app.autopilot.BatchEndingStatus.ERRROR;
import static jalvazo.app.autopilot.BatchEndingStatus.SUCCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.control.ButtonType;

/**
 * The parser's and the batch's rules that the functions rest on, on rock salt (8 atoms).
 */
class NLFXAutopilotBatchTest extends NLFXAutopilotTestBase {

    @BeforeEach
    void openRockSalt() throws Exception {
        this.open(rockSalt());
    }

    /** Malformed or unknown statements give no event: alone no batch, beside a legal one skipped. */
    @Test
    void malformedStatementGivesNoEvent() throws Exception {
        // Both inputs hold only bad statements (an unclosed bracket, an unknown name, stray
        // words), so offer reports that nothing was sent.
        assertFalse(this.offer("nanolabo_modeler_super_cell(2, 2, 1", "nanolabo_modeler_super_cells(2, 2, 1); foo bar(1)"));
        // Only the statement without brackets runs and doubles 8 atoms to 16; the unclosed one is
        // dropped.
        assertEquals(SUCCEEDED, this.run("nanolabo_modeler_super_cell(2, 2; nanolabo_modeler_super_cell 2, 1, 1"));
        assertEquals(16, this.model().numAtoms());
    }

    /** Statements split by ';' run in order: the undo takes back the last, tripling. */
    @Test
    void statementsRunInOrder() throws Exception {
        // Doubling gives 16, tripling gives 48, and the undo returns to 16; the empty statement
        // between ';;' is ignored, and the text after '#' is a comment.
        assertEquals(SUCCEEDED, this.run("nanolabo_modeler_super_cell(2, 1, 1) ;; nanolabo_modeler_super_cell(1, 1, 3);",
                "nanolabo_modeler_undo_model()  # the tripling"));
        assertEquals(16, this.model().numAtoms());
    }

    /**
     * A failing operation (no axis 5) ends the batch with the error status and an alert naming it;
     * later ones never run.
     */
    @Test
    void errorEndsBatch() throws Exception {
        assertEquals(ERRROR, this.run("nanolabo_modeler_axis_inversion(5); nanolabo_modeler_super_cell(2, 2, 1)"));
        // The alert names the failed operation, Invert c-axis., and is dismissed with OK.
        assertEquals("Invert c-axis.", press(pane -> pane.lookupButton(ButtonType.OK)));
        // Still 8 atoms, so the super cell after the error never ran.
        assertEquals(8, this.model().numAtoms());
    }

    @Test
    void emptyInputSendsNothing() throws Exception {
        assertFalse(this.offer());
        // Blank input, separators alone and commented-out input all count as empty.
        assertFalse(this.offer("", "  ", " ; ;", "# nanolabo_modeler_super_cell(2, 2, 1)"));
    }
}
