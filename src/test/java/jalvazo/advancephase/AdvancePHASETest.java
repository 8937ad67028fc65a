/*
 * Tests AdvancePHASE.boot against the global advancephase_command property in three cases: unset,
 * set to a shell script under stubs, and set to a file that does not exist. Because the property
 * is global, the finally block clears it for the other tests.
 */
package jalvazo.advancephase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.com.math.Matrix3D;
import jalvazo.project.Project;

class AdvancePHASETest {

    private static final String PROP_COMMAND = "advancephase_command";

    @TempDir
    File directory;

    /**
     * Without a command set, boot fails; with the stand-in it boots on the project folder and
     * reports the process when it ends; a command that cannot start fails.
     */
    @Test
    void bootsAndReportsClose() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(3.0));
        cell.addAtom("H", 0.5, 0.5, 0.5);
        File file = new File(this.directory, "h.cif");
        AtomsWriter.writeCell(cell, file);
        Project project = Project.openFile(file);

        // Cleared first, so a value left over from elsewhere cannot make this boot succeed.
        Environments.getProp().removeProperty(PROP_COMMAND);
        assertFalse(new AdvancePHASE(project).boot());

        try {
            String script = new File("stubs/advancephase/advancephase.sh").getAbsolutePath();
            Environments.getProp().setProperty(PROP_COMMAND, "sh " + script);
            CompletableFuture<Process> closed = new CompletableFuture<Process>();
            AdvancePHASE advancePHASE = new AdvancePHASE(project);
            advancePHASE.setOnClosed(process -> closed.complete(process));
            assertTrue(advancePHASE.boot());
            // boot returns before the process ends, so the close callback is still pending here.
            assertFalse(closed.isDone());
            // Waits up to 20 s for the setOnClosed callback, then checks that the script exited
            // with code 0.
            assertEquals(0, closed.get(20, TimeUnit.SECONDS).exitValue());

            // This path inside the temporary folder was never created, so starting it has to fail.
            Environments.getProp().setProperty(PROP_COMMAND, new File(this.directory, "none").getPath());
            assertFalse(new AdvancePHASE(project).boot());
        } finally {
            Environments.getProp().removeProperty(PROP_COMMAND);
        }
    }
}
