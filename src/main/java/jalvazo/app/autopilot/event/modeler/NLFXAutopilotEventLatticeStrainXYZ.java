/*
 * Parses a lattice strain argument into a 3x3 strain matrix and, when the autopilot runs the
 * event, deforms the modeler's current lattice by it. register puts a factory on the parser under
 * FUNCTION_NAME that turns the first parameter into the matrix and creates no event when the
 * matrix is all zero. initializeOperations queues two steps that run in order: the first writes
 * the strained lattice through the modeler driver and asks for a pause, and the second recenters
 * the cell in the atoms viewer. Both steps first bring up the project and switch to the modeler
 * mode, and stop with false if that fails.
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

public final class
NLFXAutopilotEventLatticeStrainXYZ extends NLFXAutopilotEventModeler {

    /**
     * Pause handed to the autopilot result of the set step only; the end step's result gets no
     * pause argument.
     */
    private static final long PAUSING_TIME = 300;

    /**
     * Key the factory is registered under in the parser, also printed at the start of each log
     * line.
     */
    private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_strain_xyz";

    /**
     * Row i is scaled by the diagonal element lattice0[i][i] in setLatticeStrain; the factory
     * never builds this from an all-zero matrix.
     */
    private double[][] strain;

    public static void
    register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
            if (params == null || params.length < 1) {
                return null;
            }

            // Starting from zero means any entry the input omits or leaves null contributes no
            // strain.
            double[][] strain = Matrix3D.zero();
            Double[][] strainList = parser.parseDoubleList2(params[0]);
            if (strainList != null && strainList.length > 0) {
                // Only a one-row, one-value list takes this branch, e.g. a single 0.02 gives
                // strain diag(0.02, 0.02, 0.02).
                if (strainList.length == 1 && strainList[0] != null && strainList[0].length == 1) {
                    // a single value is applied as an isotropic strain
                    if (strainList[0][0] != null) {
                        strain[0][0] = strainList[0][0];
                        strain[1][1] = strainList[0][0];
                        strain[2][2] = strainList[0][0];
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        // Example: one row holding 0.01 and 0.02 sets strain[0][0] = 0.01 and
                        // strain[1][1] = 0.02, while strain[2][2] stays zero because that row has
                        // no third value.
                        if (strainList.length == 1) {
                            // a single row gives the diagonal elements
                            if (strainList[0] != null && strainList[0].length > i && strainList[0][i] != null) {
                                strain[i][i] = strainList[0][i];
                            }
                        } else {
                            if (strainList.length > i && strainList[i] != null && strainList[i].length > 0) {
                                // With several rows, a one-value row sets only its own diagonal
                                // element, and a longer row fills that row through copyVector;
                                // rows beyond the third are ignored.
                                if (strainList[i].length == 1) {
                                    if (strainList[i][0] != null) {
                                        strain[i][i] = strainList[i][0];
                                    }
                                } else {
                                    copyVector(strain[i], strainList[i]);
                                }
                            }
                        }
                    }
                }
            }

            // Input that parseDoubleList2 turns into null, an empty list or only zeros and nulls
            // produces no event.
            if (Matrix3D.equals(strain, Matrix3D.zero())) {
                return null;
            }

            return new NLFXAutopilotEventLatticeStrainXYZ(strain);
        });
    }

    /**
     * Copies at most the first three entries, skipping nulls, so destination entries without a
     * source value keep what they held.
     */
    private static void
    copyVector(double[] dstVec, Double[] srcVec) {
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

    private
    NLFXAutopilotEventLatticeStrainXYZ(double[][] strain) {
        super();

        this.strain = strain;
    }

    @Override
    public void
    stopOperations() {
    }

    @Override
    public void
    initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            // The set step's success flag is reported with PAUSING_TIME so the autopilot waits
            // before running the end step.
            return new NLFXAutopilotResult(this.setLatticeStrain(projectController), PAUSING_TIME);
        });

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.endLatticeStrain(projectController));
        });
    }

    private boolean
    setLatticeStrain(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (set)"
                + " " + this.strStrain(0, 0) + " " + this.strStrain(0, 1) + " " + this.strStrain(0, 2)
                + " " + this.strStrain(1, 0) + " " + this.strStrain(1, 1) + " " + this.strStrain(1, 2)
                + " " + this.strStrain(2, 0) + " " + this.strStrain(2, 1) + " " + this.strStrain(2, 2));

        boolean shown = true;
        // The && short-circuits, so the modeler is not opened when the project could not be shown.
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);

        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        Cell cell = modelerDriver.getCell();
        if (cell == null) {
            return false;
        }

        // Stops with false when Matrix3D.isAvailable rejects the cell's lattice, before any strain
        // is applied.
        double[][] lattice0 = cell.copyLattice();
        if (!Matrix3D.isAvailable(lattice0)) {
            return false;
        }

        Double[][] lattice = new Double[3][3];

        // strain is relative to the diagonal length of each lattice vector
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Example: row 0 of lattice0 = (4, 0, 0) with strain row (0.01, 0.02, 0) gives
                // (4.04, 0.08, 0); a row whose diagonal element is 0 is left unchanged whatever
                // its strain.
                lattice[i][j] = lattice0[i][j] + lattice0[i][i] * this.strain[i][j];
            }
        }

        modelerDriver.showLatticeTab();

        // Always passes true for the atoms flag that NLFXAutopilotEventLatticeVectors otherwise
        // picks from the cell's molecule property.
        return modelerDriver.runLatticeVectors(lattice, true);
    }

    private boolean
    endLatticeStrain(NLFXProjectController projectController) {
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
        if (atomsViewer != null) {
            // Returns true only when the driver has an atoms viewer to recenter.
            atomsViewer.setCellToCenter();
            return true;
        }

        return false;
    }

    private String
    strStrain(int i, int j) {
        return SmartFromatter.formatDouble(this.strain[i][j]);
    }

    @Override
    public String
    toString() {
        // Prints each row in brackets, e.g. "Lattice Strain: [[0.01, 0, 0], ...]." with numbers
        // formatted by SmartFromatter.
        String str1 = "[" + this.toString(this.strain[0][0]) + ", " + this.toString(this.strain[0][1]) + ", " + this.toString(this.strain[0][2]) + "]";
        String str2 = "[" + this.toString(this.strain[1][0]) + ", " + this.toString(this.strain[1][1]) + ", " + this.toString(this.strain[1][2]) + "]";
        String str3 = "[" + this.toString(this.strain[2][0]) + ", " + this.toString(this.strain[2][1]) + ", " + this.toString(this.strain[2][2]) + "]";
        return "Lattice Strain: [" + str1 + ", " + str2 + ", " + str3 + "].";
    }

    private String
    toString(double x) {
        return SmartFromatter.formatDouble(x);
    }
}
