/*
 * Scales a modeler cell so that its volume changes by a given fractional strain, and then
 * recenters the cell in the viewer. The static register method adds a factory to the parser under
 * FUNCTION_NAME, and the factory builds an event only for a usable strain. initializeOperations
 * queues two steps in order: setVolumeStrain rescales every lattice vector and asks for a pause of
 * PAUSING_TIME, then endVolumeStrain centers the cell. Both steps first bring up the project and
 * the modeler, and both report failure as false.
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

public final class NLFXAutopilotEventVolumeStrain extends NLFXAutopilotEventModeler {

    private static final long PAUSING_TIME = 300L;

    private static final double MIN_STRAIN = 1.0e-10;

    private static final String FUNCTION_NAME = "nanolabo_modeler_volume_strain";

    /**
     * Only the first parameter is read, as a double, and any further parameters are ignored; a
     * null array or an empty array gives no event.
     */
    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            if (params == null || params.length < 1) {
                return null;
            }

            Double strain = parser.parseDouble(params[0]);
            // An unparsable strain, or one smaller than 1.0e-10 in magnitude, counts as no change,
            // so the factory returns null and no event is created.
            if (strain == null || Math.abs(strain) < MIN_STRAIN) {
                return null;
            }

            return new NLFXAutopilotEventVolumeStrain(strain);
        });
    }

    /**
     * A fractional volume change, so 0.1 makes the volume grow by ten percent and -0.1 makes it
     * shrink by ten percent.
     */
    private double strain;

    private NLFXAutopilotEventVolumeStrain(double strain) {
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

        // This step's result carries PAUSING_TIME, while the centering step added after it carries
        // none.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.setVolumeStrain(projectController), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.endVolumeStrain(projectController));
        });
    }

    private boolean setVolumeStrain(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder(
                "[Autopilot] " + FUNCTION_NAME + " (set) ").append(this.strain).toString());

        boolean shown = true;

        // The && short-circuits, so showModeler is never called once showProject has failed.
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

        double[][] lattice0 = cell.copyLattice();
        if (!Matrix3D.isAvailable(lattice0)) {
            return false;
        }

        // A strain of -1 or below gives a scale of zero or less, which would collapse or invert
        // the cell; Math.pow of a negative base with exponent 1/3 would also return NaN.
        double scale = 1.0 + this.strain;
        if (scale <= 0.0) {
            return false;
        }

        // The cube root spreads the volume change evenly over the three axes: a strain of 0.331
        // gives 1.331^(1/3) = 1.1, each vector grows by 1.1, and the volume by 1.1^3 = 1.331.
        scale = Math.pow(scale, 1.0 / 3.0);

        Double[][] lattice = new Double[3][3];

        // Every entry of all three lattice vectors is multiplied by the same factor, so the cell's
        // shape and angles stay the same and only its size changes.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                lattice[i][j] = lattice0[i][j] * scale;
            }
        }

        // The lattice tab is brought up before the new vectors are applied; the step's result is
        // whatever runLatticeVectors returns.
        modelerDriver.showLatticeTab();
        return modelerDriver.runLatticeVectors(lattice, true);
    }

    private boolean endVolumeStrain(NLFXProjectController projectController) {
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

        // The cell is centered only when the modeler has a viewer, and without one the step fails.
        AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
        if (atomsViewer != null) {
            atomsViewer.setCellToCenter();
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return new StringBuilder("Change Lattice Vectors with Volumic Strain = ")
            .append(SmartFromatter.formatDouble(this.strain)).append(".").toString();
    }
}
