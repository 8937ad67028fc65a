/*
 * Scripts an autopilot step that lengthens or shortens each lattice vector of the modeled cell by
 * a fixed amount while keeping its direction. The parser factory turns one numeric list into a
 * three-component delta. The set step reads the cell's lattice through the modeler driver,
 * rescales each vector and submits the result. The end step then recenters the cell in the atoms
 * viewer, and the two operations are queued in that order.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.math.Matrix3D;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventLatticeExpandABC extends NLFXAutopilotEventModeler {

	private static final long PAUSING_TIME = 300L;
	/**
	 * Below MIN_R a delta counts as zero and a vector counts as degenerate; MIN_RR lets the length
	 * check run on the squared norm before taking a root.
	 */
	private static final double MIN_R = 1.0e-8;
	private static final double MIN_RR = MIN_R * MIN_R;
	private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_expand_abc";

	public static void register(NLFXAutopilotEventParser parser) {
		if (parser == null) {
			return;
		}

		parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
			if (params == null || params.length < 1) {
				return null;
			}

			// A one-element list applies the same delta to a, b and c. Longer lists fill the
			// components in order and leave missing or null entries at zero, so [0.5, 1.0] gives
			// (0.5, 1.0, 0).
			double[] delta = Matrix3D.zero1();

			Double[] deltaList = parser.parseDoubleList(params[0]);
			if (deltaList != null && deltaList.length > 0) {
				if (deltaList.length != 1) {
					for (int i = 0; i < 3; i++) {
						if (deltaList.length > i && deltaList[i] != null) {
							delta[i] = deltaList[i].doubleValue();
						}
					}
				} else if (deltaList[0] != null) {
					delta[0] = deltaList[0].doubleValue();
					delta[1] = deltaList[0].doubleValue();
					delta[2] = deltaList[0].doubleValue();
				}
			}

			// An all-zero delta would change nothing, so no event is produced.
			if (Matrix3D.equals(delta, Matrix3D.zero1())) {
				return null;
			}

			return new NLFXAutopilotEventLatticeExpandABC(delta);
		});
	}

	private double[] delta;

	private NLFXAutopilotEventLatticeExpandABC(double[] delta) {
		super();

		this.delta = delta;
	}

	@Override
	public void stopOperations() {
	}

	@Override
	public void initializeOperations(List<NLFXAutopilotOperation> operations) {
		if (operations == null) {
			return;
		}

		// The set step passes PAUSING_TIME; the end step's result carries only its success flag.
		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			return new NLFXAutopilotResult(this.setLatticeExpand(projectController), PAUSING_TIME);
		});

		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			return new NLFXAutopilotResult(this.endLatticeExpand(projectController));
		});
	}

	private boolean setLatticeExpand(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (set)"
				+ " " + SmartFromatter.formatDouble(this.delta[0])
				+ " " + SmartFromatter.formatDouble(this.delta[1])
				+ " " + SmartFromatter.formatDouble(this.delta[2]));

		boolean shown = true;
		shown = shown && this.showProject(projectController);
		shown = shown && this.showModeler(projectController);
		if (!shown) {
			return false;
		}

		NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
		if (modelerDriver == null) {
			return false;
		}

		// The step fails early when the modeler has no cell or when Matrix3D.isAvailable rejects
		// its lattice.
		Cell cell = modelerDriver.getCell();
		if (cell == null) {
			return false;
		}

		double[][] oldLattice = cell.copyLattice();
		if (!Matrix3D.isAvailable(oldLattice)) {
			return false;
		}

		// Any vector that cannot be rescaled aborts the step before the driver is called.
		if (!this.expandVector(oldLattice[0], this.delta[0])) {
			return false;
		}

		if (!this.expandVector(oldLattice[1], this.delta[1])) {
			return false;
		}

		if (!this.expandVector(oldLattice[2], this.delta[2])) {
			return false;
		}

		// The driver takes boxed values, so the rescaled rows are copied into a Double array.
		Double[][] lattice = new Double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				lattice[i][j] = oldLattice[i][j];
			}
		}

		modelerDriver.showLatticeTab();
		return modelerDriver.runLatticeVectors(lattice, true);
	}

	/**
	 * Rescales vector in place so its length changes by delta. For (3, 4, 0) and delta 1, r is 5
	 * and scale is 6/5 = 1.2, giving (3.6, 4.8, 0) with length 6. A negligible delta leaves the
	 * vector as it is and succeeds, while a near-zero vector has no direction to keep and fails.
	 */
	private boolean expandVector(double[] vector, double delta) {
		if (Math.abs(delta) < MIN_R) {
			return true;
		} else {
			double x = vector[0];
			double y = vector[1];
			double z = vector[2];

			double rr = x * x + y * y + z * z;
			if (rr < MIN_RR) {
				return false;
			}

			double r = Math.sqrt(rr);
			// Guards the division below against a root that still lands at or under MIN_R.
			if (r <= MIN_R) {
				return false;
			}

			double scale = (r + delta) / r;
			vector[0] = scale * x;
			vector[1] = scale * y;
			vector[2] = scale * z;

			return true;
		}
	}

	private boolean endLatticeExpand(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

		boolean shown = true;
		shown = shown && this.showProject(projectController);
		shown = shown && this.showModeler(projectController);
		if (!shown) {
			return false;
		}

		NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
		if (modelerDriver == null) {
			return false;
		}

		AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
		// The end step only recenters the cell; a missing viewer makes it fail.
		if (atomsViewer != null) {
			atomsViewer.setCellToCenter();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// Each of the three length changes is formatted through SmartFromatter and labeled a, b or
		// c.
		return "Lattice Expansion: a -> " + SmartFromatter.formatDouble(this.delta[0]) + ", "
				+ "b -> " + SmartFromatter.formatDouble(this.delta[1]) + ", "
				+ "c -> " + SmartFromatter.formatDouble(this.delta[2]) + ".";
	}
}
