/*
 * Loads a model file into the cell that an AtomsViewer already owns. The file comes from a file
 * dialog when choosing is enabled, and otherwise from the set directory and name. AtomsReader
 * picks the format from the file name, the parsed cell is copied over the viewer's cell, and the
 * viewer is then re-centred. An IOException or a null cell returns null before the viewer is
 * touched.
 */
package jalvazo.atoms.reader;

import java.io.File;
import java.io.IOException;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import javafx.scene.Scene;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Reads a model file into the cell of an atoms viewer, from the file the user chooses or from the
 * directory and name set.
 */
public class AtomsImporter {

	private AtomsViewer atomsViewer;

	private boolean fileChoosable;

	private File directory;

	private String name;

	public AtomsImporter(AtomsViewer atomsViewer) {
		if (atomsViewer == null) {
			throw new IllegalArgumentException("atomsViewer is null.");
		}

		this.atomsViewer = atomsViewer;
		this.fileChoosable = true;
		this.directory = null;
		this.name = null;
	}

	public void setFileChoosable(boolean fileChoosable) {
		this.fileChoosable = fileChoosable;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void setName(String name) {
		// Trimmed so that a blank name counts as no name in importCell.
		this.name = name == null ? null : name.trim();
	}

	/**
	 * Replaces the viewer's cell (lattice, atoms and properties) by the file's model, stored first.
	 * @return the file read; null when nothing was chosen or the file could not be read
	 */
	public File importCell() {
		File file = null;

		if (this.fileChoosable) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Import an atomic configuration");
			// A directory that no longer exists is not passed to the dialog, which then opens at
			// its own default.
			if (this.directory != null && this.directory.isDirectory()) {
				fileChooser.setInitialDirectory(this.directory);
			}
			if (this.name != null && !this.name.isEmpty()) {
				fileChooser.setInitialFileName(this.name);
			}
			fileChooser.getExtensionFilters().addAll(
					new ExtensionFilter("Model files", "*.cif", "*.xyz", "*.sdf", "*.mol", "*POSCAR*", "*CONTCAR*", "*.vasp"),
					new ExtensionFilter("All files", "*"));

			Scene scene = this.atomsViewer.getScene();
			file = fileChooser.showOpenDialog(scene == null ? null : scene.getWindow());

		} else if (this.directory != null && this.name != null && !this.name.isEmpty()) {
			file = new File(this.directory, this.name);
		}

		if (file == null) {
			return null;
		}

		AtomsReader reader = null;
		try {
			reader = AtomsReader.getInstance(file);
			Cell cell = reader.readCell();
			if (cell == null) {
				return null;
			}

			// storeCell is called only after a successful read, so a file that fails to parse
			// never reaches the viewer.
			this.atomsViewer.storeCell();
			cell.copyTo(this.atomsViewer.getCell());

		} catch (IOException e) {
			e.printStackTrace();
			return null;

		} finally {
			// The reader is closed even when readCell throws or returns early.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		System.out.println("[AtomsImporter] read " + file.getPath());
		this.atomsViewer.setCellToCenter();
		return file;
	}
}
