/*
 * Renders a single O atom in an AtomsViewer on the JavaFX thread and reads pixels from snapshots.
 * This checks where and in what colour the atom is drawn. The test then stores the cell, replaces
 * its atoms, restores it twice and checks that the original atom and its drawing come back.
 */
package jalvazo.atoms.viewer;

import static jalvazo.FXTestSupport.onFX;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Cell;
import jalvazo.com.math.Matrix3D;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

class AtomsViewerTest {

	/**
	 * An O atom at the cell's centre is drawn in the middle of the view in its design colour; a
	 * stored cell comes back after a change, and a second restore with nothing stored keeps it.
	 */
	@Test
	void drawsAndRestoresCell() throws Exception {
		onFX(() -> {
			Cell cell = new Cell(Matrix3D.unit(5.0));
			cell.addAtom("O", 0.5, 0.5, 0.5);
			// The view is 200 wide and its scene matches, so after layout (100, 100) is the centre
			// pixel of a snapshot.
			AtomsViewer viewer = new AtomsViewer(cell, 200.0, SilentMode.SILENT);
			new Scene(viewer, 200.0, 200.0).getRoot().layout();

			Design design = viewer.getDesign();
			assertEquals(design.getColor("O"), centerColor(viewer));
			// Pixel (2, 2), near a corner, shows the background colour.
			assertEquals(design.getBackgroundColor(), viewer.snapshot(null, null).getPixelReader().getColor(2, 2));

			viewer.storeCell();
			cell.removeAllAtoms();
			cell.addAtom("H", 0.1, 0.1, 0.1);
			// The H atom near a corner leaves the centre pixel showing background once the cell is
			// re-centred.
			viewer.setCellToCenter();
			assertEquals(design.getBackgroundColor(), centerColor(viewer));
			viewer.restoreCell();
			viewer.restoreCell();
			assertEquals(1, cell.numAtoms());
			assertEquals("O", cell.listAtoms()[0].getName());
			assertEquals(design.getColor("O"), centerColor(viewer));
			// Called at the end of the test for the viewer built above.
			viewer.deleteSelf();
			return null;
		});
	}

	private static Color centerColor(AtomsViewer viewer) {
		WritableImage image = viewer.snapshot(null, null);
		// Samples one pixel at (100, 100), the centre of the 200-wide view.
		return image.getPixelReader().getColor(100, 100);
	}
}
