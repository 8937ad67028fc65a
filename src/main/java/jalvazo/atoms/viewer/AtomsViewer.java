/*
 * Draws a cell's lattice edges and atoms on a canvas and turns mouse drags, scrolls and keys into
 * changes of one view state: the rotation matrix, the centre, the extent and the zoom. Every
 * change ends in draw, which projects each point through project and records a stamp of the cell.
 * A timer runs only while the viewer sits in a scene; it compares that stamp with a fresh one and
 * redraws when they differ. Key presses arrive through a scene or region hook and pass the
 * prepended handlers before the viewer's own arrow and zoom keys. Copies for undo go either to an
 * outside CellStore or to a local stack.
 */
package jalvazo.atoms.viewer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.operation.dialog.AtomsDialogInitializer;
import jalvazo.com.math.Matrix3D;
import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Shows a cell in plain 2D: its atoms as depth-sorted circles and its edges as lines. Dragging
 * rotates, scrolling and +/- zoom, the arrow keys rotate. The cell has no listeners, so the viewer
 * checks a cheap stamp of it ten times a second while it is shown and redraws on a change.
 */
public class AtomsViewer extends Region implements AtomsViewerInterface {

	/**
	 * Radians of turn per pixel dragged: a 100-pixel drag turns the cell by 1 radian, about 57
	 * degrees.
	 */
	private static final double ROTATION_PER_PIXEL = 0.01;

	/**
	 * Turn per arrow key press; 72 presses make a full turn.
	 */
	private static final double ROTATION_PER_KEY = Math.toRadians(5.0);

	/**
	 * Each + key multiplies the zoom by this and each - key divides by it, so + followed by -
	 * returns to the same zoom.
	 */
	private static final double ZOOM_PER_KEY = 1.1;

	/**
	 * Base raised to the scroll delta: a delta of 40 gives 1.002^40, about 1.083, and a delta of
	 * -40 gives its reciprocal.
	 */
	private static final double ZOOM_PER_SCROLL = 1.002;

	/**
	 * Share of half the shorter canvas side that the extent fills at zoom 1, so a fitted cell
	 * leaves a margin of a tenth of the view on each side.
	 */
	private static final double FIT_RATE = 0.8;

	/**
	 * Lower bound of the extent, which keeps the scale in draw finite when the cell and its atoms
	 * collapse onto the centre.
	 */
	private static final double MIN_EXTENT = 1.0;

	/**
	 * In nanoseconds, the unit of the frame time that AnimationTimer passes to handle.
	 */
	private static final long CHECK_INTERVAL = 100000000L;

	/**
	 * Draws over the atoms at the end of each drawing; the projection maps a Cartesian point
	 * {x, y, z} to {screen x, screen y, depth}.
	 */
	@FunctionalInterface
	public static interface Overlay {
		/**
		 * Called last in draw with the same scale as the atoms, so overlay shapes stay aligned
		 * with them after rotation and zoom.
		 */
		public abstract void drawOverlay(GraphicsContext graphics, UnaryOperator<double[]> projection);
	}

	/**
	 * Keeps the copies of storeCell instead of the viewer (a modeler: one step of its undo), and
	 * takes the latest back on restoreCell.
	 */
	public static interface CellStore {
		public abstract void storeCell();

		public abstract void restoreCell();
	}

	/**
	 * restoreCell copies into this object rather than replacing it, so anyone holding the cell
	 * sees the restored state.
	 */
	private Cell cell;

	private Design design;

	private SilentMode silentMode;

	private Canvas canvas;

	private Overlay overlay;

	/**
	 * 3x3 matrix applied to offsets from the centre; its rows give screen x, screen y and depth.
	 * New turns multiply it from the left.
	 */
	private double[][] rotation;

	/**
	 * Cartesian point that is shown at the middle of the canvas, set by setCellToCenter.
	 */
	private double[] center;

	/**
	 * Largest distance from the centre to a cell corner or atom, never below MIN_EXTENT; draw
	 * divides by it.
	 */
	private double extent;

	private double zoom;

	/**
	 * Local undo stack, used only while no CellStore is set; the newest copy sits at the head.
	 */
	private Deque<Cell> storedCells;

	private CellStore cellStore;

	private List<NodeWrapper> exclusiveNodes;

	/**
	 * Handlers run in list order; prepending puts the newest first.
	 */
	private List<EventHandler<KeyEvent>> keyHandlers;

	private Region boundRegion;

	/**
	 * One handler instance is kept so that the same reference can be removed from the scene or
	 * region it was added to.
	 */
	private EventHandler<KeyEvent> keyPressed;

	private ChangeListener<Scene> sceneListener;

	private AnimationTimer timer;

	/**
	 * Stamp of the cell at the last draw; the timer redraws when a fresh stamp differs from it.
	 */
	private long cellStamp;

	private long lastCheck;

	/**
	 * Pointer position of the last press or drag event; each drag turns by the distance from it
	 * and then moves it on.
	 */
	private double mouseX;

	private double mouseY;

	/**
	 * size is the preferred width and height, and a null silentMode means NORMAL. The canvas
	 * starts at zero size, so the setCellToCenter call here only stamps the cell and fits the
	 * view; the first picture appears when layoutChildren gives the canvas its size.
	 */
	public AtomsViewer(Cell cell, double size, SilentMode silentMode) {
		if (cell == null) {
			throw new IllegalArgumentException("cell is null.");
		}

		this.cell = cell;
		this.design = new Design();
		this.silentMode = silentMode == null ? SilentMode.NORMAL : silentMode;
		this.overlay = null;
		this.rotation = Matrix3D.unit();
		this.center = Matrix3D.zero1();
		this.extent = MIN_EXTENT;
		this.zoom = 1.0;
		this.storedCells = new ArrayDeque<Cell>();
		this.cellStore = null;
		this.exclusiveNodes = new ArrayList<NodeWrapper>();
		this.keyHandlers = new ArrayList<EventHandler<KeyEvent>>();
		this.boundRegion = null;
		this.cellStamp = 0L;
		this.lastCheck = 0L;

		this.canvas = new Canvas();
		this.getChildren().add(this.canvas);
		this.setPrefSize(size, size);
		this.setFocusTraversable(true);

		this.setupMouse();
		this.setupKeysAndTimer();
		this.setCellToCenter();
	}

	private void setupMouse() {
		// Pressing takes keyboard focus, so the viewer can receive keys, and records the start of
		// a drag.
		this.setOnMousePressed(event -> {
			this.mouseX = event.getX();
			this.mouseY = event.getY();
			this.requestFocus();
		});

		this.setOnMouseDragged(event -> {
			double dx = event.getX() - this.mouseX;
			double dy = event.getY() - this.mouseY;
			this.mouseX = event.getX();
			this.mouseY = event.getY();
			// Vertical motion turns about the screen x axis and horizontal motion about the screen
			// y axis; dragging 10 pixels to the right turns 0.1 radian about y.
			this.rotate(ROTATION_PER_PIXEL * dy, ROTATION_PER_PIXEL * dx);
		});

		// A positive delta zooms in and a negative one zooms out; a zero delta multiplies by 1 and
		// only redraws.
		this.setOnScroll(event -> this.zoomBy(Math.pow(ZOOM_PER_SCROLL, event.getDeltaY())));
	}

	/**
	 * Key presses of the whole scene reach the viewer (or of the region it is bound to), and the
	 * change check runs, only while the viewer is in a scene.
	 */
	private void setupKeysAndTimer() {
		this.keyPressed = event -> this.onKeyPressed(event);

		this.timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// handle runs on every frame; frames within CHECK_INTERVAL of the last check
				// return here, which limits hashing the whole cell to ten times a second.
				if ((now - AtomsViewer.this.lastCheck) < CHECK_INTERVAL) {
					return;
				}

				AtomsViewer.this.lastCheck = now;
				// A hidden viewer never redraws here. Changes made while it is hidden are drawn at
				// the first check after it shows again, because its stamp still differs.
				if (AtomsViewer.this.isShown() && AtomsViewer.this.stampCell() != AtomsViewer.this.cellStamp) {
					AtomsViewer.this.draw();
				}
			}
		};

		// Moving the viewer to another scene moves the key hook with it. While the viewer is bound
		// to a region, the scene gets no hook, and the timer runs exactly while there is a scene.
		this.sceneListener = (observable, oldScene, newScene) -> {
			if (oldScene != null) {
				oldScene.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
			}

			if (newScene != null) {
				if (this.boundRegion == null) {
					newScene.addEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
				}
				this.timer.start();
			} else {
				this.timer.stop();
			}
		};

		this.sceneProperty().addListener(this.sceneListener);
	}

	public Cell getCell() {
		return this.cell;
	}

	public Design getDesign() {
		return this.design;
	}

	public void setDesign(Design design) {
		// A null design is ignored and the current one is kept.
		if (design == null) {
			return;
		}

		this.design = design;
		this.draw();
	}

	/**
	 * Sets (null: removes) the overlay and draws again.
	 */
	public void setOverlay(Overlay overlay) {
		this.overlay = overlay;
		this.draw();
	}

	/**
	 * Sets (null: removes) the store that keeps the copies of storeCell instead of the viewer.
	 */
	public void setCellStore(CellStore cellStore) {
		this.cellStore = cellStore;
	}

	/**
	 * Pushes a copy of the cell; restoreCell pops the latest copy back into the same cell.
	 */
	public void storeCell() {
		if (this.cellStore != null) {
			this.cellStore.storeCell();
			return;
		}

		// push puts the copy at the head, where restoreCell's poll takes it, so restores come back
		// newest first.
		this.storedCells.push(this.cell.copyCell());

		if (this.silentMode != SilentMode.SILENT) {
			System.out.println("[AtomsViewer] cell stored (" + this.storedCells.size() + ")");
		}
	}

	/**
	 * Writes the latest stored copy back into the viewer's cell; nothing happens when none is stored.
	 */
	public void restoreCell() {
		if (this.cellStore != null) {
			this.cellStore.restoreCell();
			return;
		}

		// poll gives null on an empty stack, which ends the call without drawing.
		Cell storedCell = this.storedCells.poll();
		if (storedCell == null) {
			return;
		}

		storedCell.copyTo(this.cell);
		this.draw();

		if (this.silentMode != SilentMode.SILENT) {
			System.out.println("[AtomsViewer] cell restored (" + this.storedCells.size() + " left)");
		}
	}

	/**
	 * Puts the cell's centre in the middle of the view and fits the whole cell and its atoms into
	 * it, keeping the rotation.
	 */
	public void setCellToCenter() {
		double[][] corners = this.listCorners();
		this.center = Matrix3D.zero1();
		for (int i = 0; i < 3; i++) {
			// Corner 0 is the origin and corner 7 is the sum of all three lattice vectors, so
			// their midpoint is the cell's centre.
			this.center[i] = 0.5 * (corners[0][i] + corners[7][i]);
		}

		// Working in squared distances avoids one square root per point; the start value makes
		// MIN_EXTENT the floor.
		double extent2 = MIN_EXTENT * MIN_EXTENT;
		for (double[] corner : corners) {
			extent2 = Math.max(extent2, this.distance2(corner[0], corner[1], corner[2]));
		}

		// Atoms count too because they may lie outside the lattice box: an atom 12 from the centre
		// of a box whose corners reach 8 makes the extent 12.
		for (Atom atom : this.cell.listAtoms()) {
			extent2 = Math.max(extent2, this.distance2(atom.getX(), atom.getY(), atom.getZ()));
		}

		this.extent = Math.sqrt(extent2);
		// Zoom goes back to 1 so that the fitted extent fills FIT_RATE of the view.
		this.zoom = 1.0;
		this.draw();
	}

	private double distance2(double x, double y, double z) {
		double dx = x - this.center[0];
		double dy = y - this.center[1];
		double dz = z - this.center[2];
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public void addExclusiveNode(NodeWrapper nodeWrapper) {
		if (nodeWrapper == null) {
			return;
		}

		this.exclusiveNodes.add(nodeWrapper);
	}

	/**
	 * The viewer takes key presses from the region instead of from the whole scene.
	 */
	public void bindSceneTo(Region region) {
		if (region == null) {
			return;
		}

		// The hook leaves the scene and any earlier region, so each key press reaches onKeyPressed
		// only once; a null region changes nothing.
		Scene scene = this.getScene();
		if (scene != null) {
			scene.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
		}

		if (this.boundRegion != null) {
			this.boundRegion.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
		}

		this.boundRegion = region;
		this.boundRegion.addEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
	}

	public void focusOnScene() {
		this.requestFocus();
	}

	/**
	 * The handler sees key presses before every handler added earlier and the viewer's own keys;
	 * consuming the event stops them.
	 */
	public void prependOnKeyPressed(EventHandler<KeyEvent> handler) {
		if (handler == null) {
			return;
		}

		// Index 0 makes the handler added last run first.
		this.keyHandlers.add(0, handler);
	}

	@Override
	public void deleteSelf() {
		// After this the timer and key hooks are gone, so the viewer neither redraws by itself nor
		// takes keys.
		this.timer.stop();
		this.sceneProperty().removeListener(this.sceneListener);

		Scene scene = this.getScene();
		if (scene != null) {
			scene.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
		}

		if (this.boundRegion != null) {
			this.boundRegion.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyPressed);
			this.boundRegion = null;
		}

		this.storedCells.clear();
		this.exclusiveNodes.clear();
		this.keyHandlers.clear();
	}

	/**
	 * Opens, without waiting, the dialog of the viewer's operations, set up by the program's hook.
	 */
	public void showOperationsDialog() {
		// The count is read once when the dialog opens and is not updated afterwards.
		Label infoLabel = new Label("Atoms: " + this.cell.numAtoms());

		Button centerButton = new Button("Center the cell");
		centerButton.setOnAction(event -> this.setCellToCenter());

		Button resetButton = new Button("Reset the rotation");
		resetButton.setOnAction(event -> {
			// Only the rotation is reset; the centre and zoom stay as they are.
			this.rotation = Matrix3D.unit();
			this.draw();
		});

		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.setTitle("Operations for Viewer");
		dialog.setHeaderText("Operations for Viewer");
		dialog.getDialogPane().setContent(new VBox(8.0, infoLabel, centerButton, resetButton));
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

		// The hook is applied before show, so an owner or style it sets takes effect at the first
		// showing.
		AtomsDialogInitializer.getInstance().initializeDialog(dialog);
		dialog.show();
	}

	private void onKeyPressed(KeyEvent event) {
		// An event consumed by an earlier handler is left alone.
		if (event == null || event.isConsumed()) {
			return;
		}

		// Hidden viewers ignore keys, so several viewers hooked into one scene don't all react.
		// Keys aimed at text fields or exclusive nodes are left untouched.
		if (!this.isShown() || this.isExclusiveTarget(event.getTarget())) {
			return;
		}

		// The loop iterates over a copy, so a handler may prepend another handler without breaking
		// it.
		for (EventHandler<KeyEvent> handler : new ArrayList<EventHandler<KeyEvent>>(this.keyHandlers)) {
			handler.handle(event);
			if (event.isConsumed()) {
				return;
			}
		}

		KeyCode code = event.getCode();
		if (code == KeyCode.UP) {
			this.rotate(-ROTATION_PER_KEY, 0.0);
		} else if (code == KeyCode.DOWN) {
			this.rotate(ROTATION_PER_KEY, 0.0);
		} else if (code == KeyCode.LEFT) {
			this.rotate(0.0, -ROTATION_PER_KEY);
		} else if (code == KeyCode.RIGHT) {
			this.rotate(0.0, ROTATION_PER_KEY);
		} else if (code == KeyCode.PLUS || code == KeyCode.ADD || code == KeyCode.EQUALS) {
			this.zoomBy(ZOOM_PER_KEY);
		} else if (code == KeyCode.MINUS || code == KeyCode.SUBTRACT) {
			this.zoomBy(1.0 / ZOOM_PER_KEY);
		} else {
			// Other keys return unconsumed, leaving them for later handlers.
			return;
		}

		event.consume();
	}

	/**
	 * Shown means in a scene with every parent visible (a hidden tab's viewer is not).
	 */
	private boolean isShown() {
		if (this.getScene() == null) {
			return false;
		}

		// Climbs from the viewer to the root; one invisible ancestor is enough to hide it.
		for (Node node = this; node != null; node = node.getParent()) {
			if (!node.isVisible()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Typing into a text field, or anything inside an exclusive node, is not for the viewer.
	 */
	private boolean isExclusiveTarget(EventTarget target) {
		if (target instanceof TextInputControl) {
			return true;
		}

		if (!(target instanceof Node)) {
			return false;
		}

		for (NodeWrapper nodeWrapper : this.exclusiveNodes) {
			Node exclusiveNode = nodeWrapper.getNode();
			// Climbs the target's parents looking for the exclusive node; a wrapper that gives
			// null is skipped.
			for (Node node = (Node) target; exclusiveNode != null && node != null; node = node.getParent()) {
				if (node == exclusiveNode) {
					return true;
				}
			}
		}

		return false;
	}

	private void rotate(double aroundX, double aroundY) {
		double cx = Math.cos(aroundX);
		double sx = Math.sin(aroundX);
		double cy = Math.cos(aroundY);
		double sy = Math.sin(aroundY);
		double[][] rotationX = { { 1.0, 0.0, 0.0 }, { 0.0, cx, -sx }, { 0.0, sx, cx } };
		double[][] rotationY = { { cy, 0.0, sy }, { 0.0, 1.0, 0.0 }, { -sy, 0.0, cy } };

		// Multiplying from the left applies the new turns after the existing rotation, about the
		// screen axes. A horizontal drag therefore always spins the cell about the vertical screen
		// axis, whatever its current orientation.
		this.rotation = Matrix3D.mult(rotationY, Matrix3D.mult(rotationX, this.rotation));
		this.draw();
	}

	private void zoomBy(double rate) {
		// Zoom has no bounds and repeated steps compound: three + presses give 1.1^3 = 1.331.
		this.zoom *= rate;
		this.draw();
	}

	@Override
	protected void layoutChildren() {
		double width = this.getWidth();
		double height = this.getHeight();
		// Redraws only when the size changes; layout passes that keep the same size keep the
		// picture.
		if (this.canvas.getWidth() != width || this.canvas.getHeight() != height) {
			this.canvas.setWidth(width);
			this.canvas.setHeight(height);
			this.draw();
		}
	}

	/**
	 * The eight corners of the cell; corner i adds the lattice vectors whose bits are set in i.
	 */
	private double[][] listCorners() {
		double[][] lattice = this.cell.copyLattice();
		double[][] corners = new double[8][3];
		// Bits 0, 1 and 2 of i pick the first, second and third lattice vectors: corner 5 (binary
		// 101) is the first plus the third.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 3; j++) {
				if ((i & (1 << j)) != 0) {
					for (int k = 0; k < 3; k++) {
						corners[i][k] += lattice[j][k];
					}
				}
			}
		}

		return corners;
	}

	/**
	 * Screen x, screen y and depth (larger is nearer) of a point.
	 */
	private double[] project(double x, double y, double z, double scale) {
		double dx = x - this.center[0];
		double dy = y - this.center[1];
		double dz = z - this.center[2];
		double[] point = new double[3];
		for (int i = 0; i < 3; i++) {
			// Row i of the rotation dotted with the offset from the centre gives rotated
			// coordinate i.
			point[i] = this.rotation[i][0] * dx + this.rotation[i][1] * dy + this.rotation[i][2] * dz;
		}

		point[0] = 0.5 * this.canvas.getWidth() + scale * point[0];
		// Screen y grows downward, so the rotated y is subtracted to keep up in the model as up on
		// screen; the depth in point[2] stays unscaled.
		point[1] = 0.5 * this.canvas.getHeight() - scale * point[1];
		return point;
	}

	private void draw() {
		// The cell is stamped before the size test, so a zero-size canvas still counts as up to
		// date and the timer doesn't retry at every check.
		this.cellStamp = this.stampCell();

		double width = this.canvas.getWidth();
		double height = this.canvas.getHeight();
		if (width <= 0.0 || height <= 0.0) {
			return;
		}

		GraphicsContext graphics = this.canvas.getGraphicsContext2D();
		graphics.setFill(this.design.getBackgroundColor());
		graphics.fillRect(0.0, 0.0, width, height);

		// Pixels per model unit: on a 400 x 300 canvas with extent 10 and zoom 1, scale is 0.8 *
		// 0.5 * 300 / 10 = 12, so the farthest point lands 120 pixels from the middle.
		double scale = this.zoom * FIT_RATE * 0.5 * Math.min(width, height) / this.extent;

		double[][] corners = this.listCorners();
		double[][] points = new double[8][];
		for (int i = 0; i < 8; i++) {
			points[i] = this.project(corners[i][0], corners[i][1], corners[i][2], scale);
		}

		graphics.setStroke(this.design.getCellColor());
		graphics.setLineWidth(1.0);
		for (int i = 0; i < 8; i++) {
			// Each corner links to the corners with one more bit set, which gives each of the 12
			// edges once: corner 0 joins 1, 2 and 4, while corner 3 joins only 7.
			for (int bit = 1; bit < 8; bit <<= 1) {
				if ((i & bit) == 0) {
					double[] p1 = points[i];
					double[] p2 = points[i | bit];
					graphics.strokeLine(p1[0], p1[1], p2[0], p2[1]);
				}
			}
		}

		Atom[] atoms = this.cell.listAtoms();
		double[][] atomPoints = new double[atoms.length][];
		// The indices are boxed because Arrays.sort with a comparator needs objects.
		Integer[] order = new Integer[atoms.length];
		for (int i = 0; i < atoms.length; i++) {
			atomPoints[i] = this.project(atoms[i].getX(), atoms[i].getY(), atoms[i].getZ(), scale);
			order[i] = i;
		}

		// Sorting by ascending depth paints far atoms first and near atoms over them.
		Arrays.sort(order, (i1, i2) -> Double.compare(atomPoints[i1][2], atomPoints[i2][2]));

		for (int i : order) {
			String name = atoms[i].getName();
			Color color = this.design.getColor(name);
			// The design gives the radius in model units, and it is scaled like the positions, so
			// atoms grow with the zoom.
			double radius = scale * this.design.getRadius(name);
			double x = atomPoints[i][0] - radius;
			double y = atomPoints[i][1] - radius;
			graphics.setFill(color);
			graphics.fillOval(x, y, 2.0 * radius, 2.0 * radius);
			graphics.setStroke(color.darker());
			graphics.strokeOval(x, y, 2.0 * radius, 2.0 * radius);
		}

		if (this.overlay != null) {
			// The projection reads the first three values of its array as x, y and z.
			this.overlay.drawOverlay(graphics, position -> this.project(position[0], position[1], position[2], scale));
		}
	}

	/**
	 * A hash of the lattice and of every atom's name and position.
	 */
	private long stampCell() {
		// Each value is folded in with the usual multiply-by-31 hashing, so a change in the
		// lattice, atom count, order, name or position changes the stamp unless two hashes
		// collide.
		long stamp = 17L;
		for (double[] vector : this.cell.copyLattice()) {
			for (double value : vector) {
				stamp = 31L * stamp + Double.hashCode(value);
			}
		}

		for (Atom atom : this.cell.listAtoms()) {
			stamp = 31L * stamp + Objects.hashCode(atom.getName());
			stamp = 31L * stamp + Double.hashCode(atom.getX());
			stamp = 31L * stamp + Double.hashCode(atom.getY());
			stamp = 31L * stamp + Double.hashCode(atom.getZ());
		}

		return stamp;
	}
}
