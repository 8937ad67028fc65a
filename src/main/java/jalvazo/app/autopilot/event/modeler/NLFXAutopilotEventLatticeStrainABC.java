/*
 * Scripts an autopilot step that scales each lattice vector of the modeled cell by its own
 * relative strain. The parser factory turns one numeric list into three strains for a, b and c.
 * The set step reads the lattice through the modeler driver, scales row i by 1 + strain[i] and
 * submits it. The end step then recenters the cell in the atoms viewer, and the two operations are
 * queued in that order.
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

public final class NLFXAutopilotEventLatticeStrainABC extends NLFXAutopilotEventModeler {

	private static final long PAUSING_TIME = 300L;
	private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_strain_abc";

	public static void register(NLFXAutopilotEventParser parser) {
		if (parser == null) {
			return;
		}

		parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
			if (params == null || params.length < 1) {
				return null;
			}

			// A one-element list strains all three vectors equally, so [0.02] gives (0.02, 0.02,
			// 0.02). A longer list fills a, b and c in order and leaves missing or null entries at
			// zero.
			double[] strain = Matrix3D.zero1();

			Double[] strainList = parser.parseDoubleList(params[0]);
			if (strainList != null && strainList.length > 0) {
				if (strainList.length != 1) {
					for (int i = 0; i < 3; i++) {
						if (strainList.length > i && strainList[i] != null) {
							strain[i] = strainList[i].doubleValue();
						}
					}
				} else if (strainList[0] != null) {
					strain[0] = strainList[0].doubleValue();
					strain[1] = strainList[0].doubleValue();
					strain[2] = strainList[0].doubleValue();
				}
			}

			// An all-zero strain would leave the lattice unchanged, so no event is created.
			if (Matrix3D.equals(strain, Matrix3D.zero1())) {
				return null;
			}

			return new NLFXAutopilotEventLatticeStrainABC(strain);
		});
	}

	private double[] strain;

	private NLFXAutopilotEventLatticeStrainABC(double[] strain) {
		super();

		this.strain = strain;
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
			return new NLFXAutopilotResult(this.setLatticeStrain(projectController), PAUSING_TIME);
		});

		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			return new NLFXAutopilotResult(this.endLatticeStrain(projectController));
		});
	}

	private boolean setLatticeStrain(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (set)"
				+ " " + SmartFromatter.formatDouble(this.strain[0])
				+ " " + SmartFromatter.formatDouble(this.strain[1])
				+ " " + SmartFromatter.formatDouble(this.strain[2]));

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
			// Strain is relative: 0.02 on a = (5, 0, 0) gives scale 1.02 and (5.1, 0, 0), and a
			// negative strain shrinks the vector.
			double scale = 1.0 + this.strain[i];
			for (int j = 0; j < 3; j++) {
				lattice[i][j] = oldLattice[i][j] * scale;
			}
		}

		modelerDriver.showLatticeTab();
		return modelerDriver.runLatticeVectors(lattice, true);
	}

	private boolean endLatticeStrain(NLFXProjectController projectController) {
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
		// The three strains are reported as plain fractions, not percentages, each formatted
		// through SmartFromatter.
		return "Lattice Strain: a -> " + SmartFromatter.formatDouble(this.strain[0]) + ", "
				+ "b -> " + SmartFromatter.formatDouble(this.strain[1]) + ", "
				+ "c -> " + SmartFromatter.formatDouble(this.strain[2]) + ".";
	}
}
