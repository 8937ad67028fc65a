/*
 * Base viewer for 3D volume results that shows them in an AtomsViewer built from the given cell.
 * The constructor hands that viewer to the controller and ties it to the project pane and the
 * controller's detach event; reload reapplies the last design and centers the cell only the first
 * time.
 */
package jalvazo.app.project.viewer.result.volume3d;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.atoms.AtomsAction;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.viewer.SilentMode;

import javafx.scene.layout.BorderPane;

public abstract class NLFXVolume3DViewer<V extends NLFXVolume3DViewerController<?>>
		extends NLFXResultViewer<V> {

	private Design design;

	private boolean hasReloaded;

	protected NLFXVolume3DViewer(NLFXProjectController projectController, V viewerController, Cell cell) {
		// With a null cell no AtomsViewer is made, so the node is null and the setup below is
		// skipped.
		super(cell == null ? null : new AtomsViewer(cell, AtomsAction.getAtomsViewerSize(), SilentMode.SILENT),
				viewerController);
		if (this.node != null && this.node instanceof AtomsViewer) {
			this.setupAtomsViewer((AtomsViewer) this.node, projectController);
			if (this.controller != null) {
				this.controller.setAtomsViewer((AtomsViewer) this.node);
			}
		}

		this.design = null;
		this.hasReloaded = false;
	}

	private void setupAtomsViewer(AtomsViewerInterface atomsViewer, NLFXProjectController projectController) {
		if (atomsViewer == null) {
			return;
		}

		BorderPane projectPane = projectController == null ? null : projectController.getProjectPane();

		if (projectPane != null) {
			// The right and bottom nodes of the project pane are registered as exclusive nodes of
			// the viewer, and the viewer deletes itself when the project controller detaches.
			atomsViewer.addExclusiveNode(() -> projectPane.getRight());
			atomsViewer.addExclusiveNode(() -> projectPane.getBottom());
		}

		if (projectController != null) {
			projectController
					.offerOnDetached(projectController_ -> atomsViewer.deleteSelf());
		}
	}

	@Override
	public final void reload() {
		// setDesign ignores null, so before any design has been set this step changes nothing.
		this.setDesign(this.design);
		super.reload();
		// Only the first reload centers the cell; later reloads leave the view position as it is.
		if (!this.hasReloaded) {
			if (this.node != null && this.node instanceof AtomsViewer) {
				((AtomsViewer) this.node).setCellToCenter();
			}
		}
		this.hasReloaded = true;
	}

	public final void setDesign(Design design) {
		if (design == null) {
			return;
		}

		this.design = design;

		if (this.node != null && this.node instanceof AtomsViewer) {
			((AtomsViewer) this.node).setDesign(this.design);
		}
	}
}
