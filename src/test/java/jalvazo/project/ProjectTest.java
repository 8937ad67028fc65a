package jalvazo.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.math.Matrix3D;

class ProjectTest {

    @TempDir
    File directory;

    /**
     * A molecule's file becomes a new project folder holding only the model (and its settings); the
     * folder opens again with the same molecule and the mode set; a file that is no model fails.
     */
    @Test
    void opensModelAsProject() throws Exception {
        Cell cell = new Cell(Matrix3D.unit(4.0));
        cell.addAtom("Si", 0.0, 0.0, 0.0);
        cell.addAtom("Si", 0.25, 0.25, 0.25);
        cell.setProperty("molecule", true);
        File file = new File(this.directory, "si.xyz");
        AtomsWriter.writeCell(cell, file);

        Project project = Project.openFile(file);
        File projectDirectory = project.getDirectory();
        assertTrue(projectDirectory.getName().startsWith("si"));
        assertTrue(new File(projectDirectory, "model.cif").isFile());
        assertEquals(2, projectDirectory.list().length);
        assertEquals(ProjectMode.values()[0], project.getMode());
        project.setMode(ProjectMode.NNMetropolis);

        Project project2 = Project.openFile(projectDirectory);
        assertEquals(ProjectMode.NNMetropolis, project2.getMode());
        assertEquals(2, project2.getCell().numAtoms());
        assertTrue(project2.getCell().booleanProperty("molecule"));
        assertArrayEquals(project.getCell().listAtoms()[1].getPosition(), project2.getCell().listAtoms()[1].getPosition(), 1.0e-6);

        File text = new File(this.directory, "notes.txt");
        Files.writeString(text.toPath(), "not a model");
        assertThrows(IOException.class, () -> Project.openFile(text));
        assertThrows(IOException.class, () -> Project.openFile(this.directory));
    }
}
