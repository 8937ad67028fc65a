package jalvazo.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.property.CellProperty;
import jalvazo.atoms.reader.AtomsReader;
import jalvazo.atoms.writer.AtomsWriter;
import jalvazo.com.env.Environments;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.project.tb3.TB3Project;

/**
 * A project: a folder holding the model (model.cif) and the project's settings (project.properties:
 * the calculator mode and the cell's properties, which CIF does not hold).
 */
public class Project {

    private static final String MODEL_FILE = "model.cif";

    private static final String PROPERTY_FILE = "project.properties";

    private static final String MODE_KEY = "mode";

    private static final String CELL_KEY = "cell.";

    private File directory;

    private Cell cell;

    private Properties properties;

    protected Project(File directory, Cell cell) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.directory = directory;
        this.cell = cell;
        this.properties = new Properties();
    }

    /**
     * The same project (folder, model and settings shared) seen as another kind.
     */
    protected Project(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.directory = project.directory;
        this.cell = project.cell;
        this.properties = project.properties;
    }

    /**
     * A model file (of a format AtomsReader reads) becomes a new project folder under the projects
     * path, holding only the model; a project folder is opened as that project (of the kind its
     * mode makes: toModeProject).
     * @return the project; IOException when the file is not a model nor a project folder
     */
    public static Project openFile(File file) throws IOException {
        if (file == null) {
            return null;
        }

        if (file.isDirectory()) {
            Project project = new Project(file, readCell(new File(file, MODEL_FILE)));
            try (InputStream input = new FileInputStream(new File(file, PROPERTY_FILE))) {
                project.properties.load(input);
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (String key : CellProperty.KEYS) {
                String value = project.properties.getProperty(CELL_KEY + key);
                if (value != null) {
                    project.cell.setProperty(key, Boolean.parseBoolean(value));
                }
            }
            return project.toModeProject();
        }

        Cell cell = readCell(file);

        String name = file.getName();
        int index = name.lastIndexOf('.');
        name = index > 0 ? name.substring(0, index) : name;

        File root = new File(Environments.getProjectsPathRegular());
        File directory = new File(root, name);
        for (int i = 1; directory.exists(); i++) {
            directory = new File(root, name + "_" + i);
        }

        if (!directory.mkdirs()) {
            throw new IOException("cannot make " + directory.getPath());
        }

        Project project = new Project(directory, cell);
        project.saveCell();
        System.out.println("[Project] " + file.getPath() + " -> " + directory.getPath());
        return project;
    }

    /**
     * @return the project as the kind its mode makes (a TB3Project or an HMCProject, else a plain
     *         Project), sharing this one's folder, model and settings
     */
    public Project toModeProject() {
        switch (this.getMode()) {
            case TB3:
                return this instanceof TB3Project ? this : new TB3Project(this);
            case SLHMC:
                return this instanceof HMCProject ? this : new HMCProject(this);
            default:
                return this.getClass() == Project.class ? this : new Project(this);
        }
    }

    private static Cell readCell(File file) throws IOException {
        if (!AtomsReader.isToBeInstance(file.getName())) {
            throw new IOException("not a model file: " + file.getPath());
        }

        AtomsReader reader = AtomsReader.getInstance(file);
        try {
            return reader.readCell();
        } finally {
            reader.close();
        }
    }

    public String getName() {
        return this.directory.getName();
    }

    public File getDirectory() {
        return this.directory;
    }

    public Cell getCell() {
        return this.cell;
    }

    /**
     * Writes the model into the project folder, and the cell's properties into the settings.
     */
    public void saveCell() throws IOException {
        AtomsWriter.writeCell(this.cell, new File(this.directory, MODEL_FILE));

        for (String key : CellProperty.KEYS) {
            if (this.cell.hasProperty(key)) {
                this.properties.setProperty(CELL_KEY + key, Boolean.toString(this.cell.booleanProperty(key)));
            } else {
                this.properties.remove(CELL_KEY + key);
            }
        }
        this.saveProperties();
    }

    /**
     * @return the calculator mode; the first mode when none is kept
     */
    public ProjectMode getMode() {
        String value = this.properties.getProperty(MODE_KEY);
        for (ProjectMode mode : ProjectMode.values()) {
            if (mode.name().equals(value)) {
                return mode;
            }
        }

        return ProjectMode.values()[0];
    }

    public void setMode(ProjectMode mode) {
        if (mode == null) {
            return;
        }

        this.properties.setProperty(MODE_KEY, mode.name());
        try {
            this.saveProperties();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveProperties() throws IOException {
        try (OutputStream output = new FileOutputStream(new File(this.directory, PROPERTY_FILE))) {
            this.properties.store(output, "project");
        }
    }
}
