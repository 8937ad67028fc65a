/*
 * Exports a viewer's cell to a fixed CIF file in a Jupyter folder and then hands the file to an
 * opening hook. The folder comes from the jupyter_dir setting, or is a jupyter folder in the
 * system path when the setting is blank. The hook and the mode are set from outside, the hook once
 * for all instances.
 */
package jalvazo.atoms.writer;

import java.io.File;
import java.io.IOException;

import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.env.Environments;
import jalvazo.com.jupyter.JupyterMode;

/**
 * Puts the model of an atoms viewer where Jupyter reads it (the folder of the setting
 * "jupyter_dir"), then lets the program open Jupyter through the hook it set.
 */
public class AtomsToJupyter {

	private static final String JUPYTER_DIR = "jupyter";

	private static final String MODEL_NAME = "model.cif";

	@FunctionalInterface
	public static interface JupyterOpening {
		public abstract void openJupyter(JupyterMode jupyterMode, File file);
	}

	/**
	 * Static, so one setJupyterOpening call serves every instance; while it is null, files are
	 * only written.
	 */
	private static JupyterOpening jupyterOpening = null;

	public static void setJupyterOpening(JupyterOpening opening) {
		jupyterOpening = opening;
	}

	private AtomsViewer atomsViewer;

	private JupyterMode jupyterMode;

	public AtomsToJupyter(AtomsViewer atomsViewer) {
		if (atomsViewer == null) {
			throw new IllegalArgumentException("atomsViewer is null.");
		}

		this.atomsViewer = atomsViewer;
		this.jupyterMode = JupyterMode.DEFAULT;
	}

	public void setJupyterMode(JupyterMode jupyterMode) {
		this.jupyterMode = jupyterMode;
	}

	/**
	 * Writes the model as CIF into the Jupyter folder and calls the opening hook with the file.
	 * @return true when the model was written
	 */
	public boolean uploadToJupyter() {
		String path = Environments.getProp().getProperty("jupyter_dir", null);
		// A setting of only spaces trims to empty and falls back like a missing one.
		path = path == null ? null : path.trim();
		File directory = path == null || path.isEmpty()
				? new File(Environments.getSystemPathRegular(), JUPYTER_DIR) : new File(path);

		File file = new File(directory, MODEL_NAME);
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("cannot make " + directory.getPath());
			}

			// The .cif name makes the static writer choose CIF, and an existing model.cif is
			// overwritten.
			AtomsWriter.writeCell(this.atomsViewer.getCell(), file);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		System.out.println("[AtomsToJupyter] wrote " + file.getPath());
		// The hook runs only after a successful write.
		if (jupyterOpening != null) {
			jupyterOpening.openJupyter(this.jupyterMode, file);
		}

		return true;
	}
}
