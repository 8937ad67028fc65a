/*
 * Base for result buttons that show an image dialog for a TB3 project in place of a viewer or
 * editor, so both of those factories return null. Pressing the button queues the dialog on an
 * FXBufferedThread made on the first press, and subclasses only supply the dialog title.
 */
package jalvazo.app.project.viewer.result.tb3.image;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.result.NLFXResultEditor;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.app.project.viewer.result.image.NLFXImageDialog;
import jalvazo.com.fx.FXBufferedThread;
import jalvazo.project.tb3.TB3Project;

import java.io.IOException;

import javafx.scene.input.MouseEvent;

public abstract class TB3FXImageButton
		extends NLFXResultButton<NLFXResultViewer<?>, NLFXResultEditor<?>> {

	private static final long DIALOG_SLEEP_TIME1 = 200L;

	private static final long DIALOG_SLEEP_TIME2 = 2000L;

	private TB3Project project;

	private String imageName;

	private FXBufferedThread dialogThread;

	protected TB3FXImageButton(NLFXProjectController projectController, TB3Project project, String title,
			String imageName) {
		super(projectController, title, null);

		// The dialog is built from the project and the image name, so both are checked here
		// instead of when the button is pressed.
		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		if (imageName == null || imageName.isEmpty()) {
			throw new IllegalArgumentException("imageName is empty.");
		}

		this.project = project;
		this.imageName = imageName;

		this.dialogThread = null;
	}

	protected abstract String getImageTitle();

	@Override
	protected final void onMousePressed(MouseEvent event) {
		if (this.projectController == null) {
			return;
		}

		// The thread is made once and reused for later presses, with the shorter constant as its
		// first sleeping time and the longer one passed to its constructor.
		if (this.dialogThread == null) {
			this.dialogThread = new FXBufferedThread(DIALOG_SLEEP_TIME2, true);
			this.dialogThread.setFirstSleepingTime(DIALOG_SLEEP_TIME1);
			this.dialogThread.setFirstSleeping(true);
		}

		this.dialogThread.runLater(() -> {
			NLFXImageDialog dialog = new NLFXImageDialog(this.project, this.projectController, this.imageName);

			String title = this.getImageTitle();
			// A null or blank title leaves the dialog's own title in place.
			if (title != null && !title.isBlank()) {
				dialog.setImageTitle(title);
			}

			dialog.show();
		});
	}

	@Override
	protected final NLFXResultViewer<?> createResultViewer() throws IOException {
		return null;
	}

	@Override
	protected final NLFXResultEditor<?> createResultEditor(NLFXResultViewer<?> resultViewer) throws IOException {
		return null;
	}
}
