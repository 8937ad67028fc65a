/*
 * Scripts an autopilot step that adds a 3x3 offset matrix to the lattice vectors of the modeled
 * cell, with row i shifting vector i. The parser factory builds that matrix from a nested numeric
 * list. The set step reads the current lattice through the modeler driver, adds the offsets entry
 * by entry and submits the new vectors. The end step then recenters the cell in the atoms viewer,
 * and the two operations are queued in that order.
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

public final class NLFXAutopilotEventLatticeExpandXYZ extends NLFXAutopilotEventModeler {

	private static final long PAUSING_TIME = 300L;
	private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_expand_xyz";

	public static void register(NLFXAutopilotEventParser parser) {
		if (parser == null) {
			return;
		}

		parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
			if (params == null || params.length < 1) {
				return null;
			}

			// A single row holding one value puts that value on all three diagonal entries, and a
			// single longer row supplies the diagonal in order. With several rows, a one-value row
			// sets only its own diagonal entry and a longer row replaces the whole matrix row. For
			// example, [[0.1], [0.2, 0.3]] puts 0.1 at row 0 column 0 and makes row 1 (0.2, 0.3,
			// 0).
			double[][] delta = Matrix3D.zero();

			Double[][] deltaRows = parser.parseDoubleList2(params[0]);
			if (deltaRows != null && deltaRows.length > 0) {
				// The loop runs for every shape except exactly one row holding one value, which
				// the else branch spreads over the diagonal; a lone null row sets nothing and so
				// yields no event.
				if (deltaRows.length != 1 || deltaRows[0] == null || deltaRows[0].length != 1) {
					for (int i = 0; i < 3; i++) {
						if (deltaRows.length == 1) {
							if (deltaRows[0] != null && deltaRows[0].length > i && deltaRows[0][i] != null) {
								delta[i][i] = deltaRows[0][i].doubleValue();
							}
						} else {
							// Rows that are absent, null or empty leave their matrix row at zero.
							if (deltaRows.length <= i || deltaRows[i] == null || deltaRows[i].length < 1) {
								continue;
							}

							if (deltaRows[i].length == 1) {
								if (deltaRows[i][0] != null) {
									delta[i][i] = deltaRows[i][0].doubleValue();
								}
							} else {
								copyVector(delta[i], deltaRows[i]);
							}
						}
					}
				} else if (deltaRows[0][0] != null) {
					delta[0][0] = deltaRows[0][0].doubleValue();
					delta[1][1] = deltaRows[0][0].doubleValue();
					delta[2][2] = deltaRows[0][0].doubleValue();
				}
			}

			// An all-zero matrix would leave the lattice unchanged, so no event is created.
			if (Matrix3D.equals(delta, Matrix3D.zero())) {
				return null;
			}

			return new NLFXAutopilotEventLatticeExpandXYZ(delta);
		});
	}

	/**
	 * Copies only the non-null entries among the first three and keeps the existing zeros
	 * elsewhere; the caller passes only non-null rows with more than one entry.
	 */
	private static void copyVector(double[] dstVec, Double[] srcVec) {

		if (srcVec.length > 0 && srcVec[0] != null) {
			dstVec[0] = srcVec[0];
		}

		if (srcVec.length > 1 && srcVec[1] != null) {
			dstVec[1] = srcVec[1];
		}

		if (srcVec.length > 2 && srcVec[2] != null) {
			dstVec[2] = srcVec[2];
		}
	}

	private double[][] delta;

	private NLFXAutopilotEventLatticeExpandXYZ(double[][] delta) {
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
				+ " " + this.strDelta(0, 0)
				+ " " + this.strDelta(0, 1)
				+ " " + this.strDelta(0, 2)
				+ " " + this.strDelta(1, 0)
				+ " " + this.strDelta(1, 1)
				+ " " + this.strDelta(1, 2)
				+ " " + this.strDelta(2, 0)
				+ " " + this.strDelta(2, 1)
				+ " " + this.strDelta(2, 2));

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

		Double[][] lattice = new Double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Offsets are absolute: a = (5, 0, 0) with a row 0 offset of (0.5, 0, 0) becomes
				// (5.5, 0, 0), and each sum is boxed for the driver.
				lattice[i][j] = oldLattice[i][j] + this.delta[i][j];
			}
		}

		modelerDriver.showLatticeTab();
		return modelerDriver.runLatticeVectors(lattice, true);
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

	private String strDelta(int i, int j) {
		return SmartFromatter.formatDouble(this.delta[i][j]);
	}

	@Override
	public String toString() {
		// Builds the offset matrix row by row, with each entry formatted through SmartFromatter.
		String str1 = "[" + this.toString(this.delta[0][0])
				+ ", " + this.toString(this.delta[0][1])
				+ ", " + this.toString(this.delta[0][2])
				+ "]";

		String str2 = "[" + this.toString(this.delta[1][0])
				+ ", " + this.toString(this.delta[1][1])
				+ ", " + this.toString(this.delta[1][2])
				+ "]";

		String str3 = "[" + this.toString(this.delta[2][0])
				+ ", " + this.toString(this.delta[2][1])
				+ ", " + this.toString(this.delta[2][2])
				+ "]";

		return "Lattice Expansion: [" + str1 + ", " + str2 + ", " + str3 + "].";
	}

	private String toString(double x) {
		return SmartFromatter.formatDouble(x);
	}
}
