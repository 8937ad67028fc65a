/*
 * Holds one program-wide hook that every viewer dialog passes through before it is shown. The
 * single instance is made lazily and keeps the hook; setDialogInitializing replaces it, and null
 * removes it.
 */
package jalvazo.atoms.viewer.operation.dialog;

import javafx.scene.control.Dialog;

/**
 * The hook through which every dialog the atoms viewer opens is styled and owned by the program.
 */
public class AtomsDialogInitializer {

	@FunctionalInterface
	public static interface DialogInitializing {
		public abstract void initializeDialog(Dialog<?> dialog);
	}

	private static AtomsDialogInitializer instance = null;

	/**
	 * Synchronized so that two threads asking first still get the same instance.
	 */
	public static synchronized AtomsDialogInitializer getInstance() {
		if (instance == null) {
			instance = new AtomsDialogInitializer();
		}

		return instance;
	}

	private DialogInitializing dialogInitializing;

	private AtomsDialogInitializer() {
		this.dialogInitializing = null;
	}

	public void setDialogInitializing(DialogInitializing dialogInitializing) {
		this.dialogInitializing = dialogInitializing;
	}

	/**
	 * Passes the dialog to the hook; without a hook the dialog stays as it is.
	 */
	public void initializeDialog(Dialog<?> dialog) {
		// A null dialog is ignored rather than passed on.
		if (dialog == null) {
			return;
		}

		if (this.dialogInitializing != null) {
			this.dialogInitializing.initializeDialog(dialog);
		}
	}
}
