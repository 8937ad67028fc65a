/*
 * Drives the modeler's polymer tool from an autopilot script. The parser factory reads a monomer,
 * a monomer count and a box size, and three operations run in order: open the modeler's molecule
 * tab and start the polymer model, check that a polymer viewer driver is reachable in the mode
 * after MODELER, and press the viewer button. The stored monomer, count and box are written to the
 * start log line.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.app.project.viewer.modeler.polymer.NLFXPolymerViewerController;
import jalvazo.app.project.viewer.modeler.polymer.NLFXPolymerViewerDriver;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventPolymerModel extends NLFXAutopilotEventModeler {

    private static final long PAUSING_TIME = 1000;

    private static final String FUNCTION_NAME = "nanolabo_modeler_polymer_model";

    private String monomer;

    /**
     * Monomer count from the script, or -1 when the argument cannot be read as an integer.
     */
    private int numMonomers;

    /**
     * Box as three components or null, built by the factory from one value or from three.
     */
    private Double[] box;

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        // At least three arguments and a non-blank monomer are required; otherwise null rejects
        // the call.
        parser.putEventFactory(FUNCTION_NAME, (p) -> {
            if (p == null || p.length < 3) {
                return null;
            }

            String monomer = parser.parseString(p[0]);
            monomer = monomer == null ? null : monomer.trim();
            if (monomer == null || monomer.isEmpty()) {
                return null;
            }

            Integer numMonomers = parser.parseInteger(p[1]);
            if (numMonomers == null) {
                numMonomers = -1;
            }

            // With three or more entries the box is kept unless its first three are all null, so
            // mixed nulls stay as given. With fewer, a readable first value becomes a cube, e.g.
            // [5.0] gives {5.0, 5.0, 5.0}; an empty list or a null first value means no box.
            Double[] box = parser.parseDoubleList(p[2]);
            if (box != null) {
                if (box.length >= 3) {
                    if (box[0] == null && box[1] == null && box[2] == null) {
                        box = null;
                    }
                } else {
                    if (box.length > 0 && box[0] != null) {
                        box = new Double[] { box[0], box[0], box[0] };
                    } else {
                        box = null;
                    }
                }
            }

            return new NLFXAutopilotEventPolymerModel(monomer, numMonomers, box);
        });
    }

    private NLFXAutopilotEventPolymerModel(String monomer, int numMonomers, Double[] box) {
        super();

        this.monomer = monomer;
        this.numMonomers = numMonomers;
        this.box = box;
    }

    @Override
    public void stopOperations() {
        // nothing
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // The start and run steps both carry PAUSING_TIME, while the end step uses the
        // one-argument result.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.startPolymerModel(projectController), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.runPolymerModel(projectController), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.endPolymerModel(projectController));
        });
    }

    private boolean startPolymerModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) "
                + this.monomer + " " + this.numMonomers + " " + this.strBox(this.box));

        boolean ret = true;
        ret = ret && this.showProject(projectController);
        ret = ret && this.showModeler(projectController);

        if (!ret) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showMoleculeTab();

        return modelerDriver.startPolymerModel();
    }

    /**
     * Succeeds when the project is shown, is in the mode after MODELER and a polymer viewer driver
     * is found; it makes no driver call itself.
     */
    private boolean runPolymerModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

        if (!this.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXPolymerViewerDriver polymerDriver = this.getPolymerDriver(projectController);
        if (polymerDriver == null) {
            return false;
        }

        return true;
    }

    private boolean endPolymerModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

        if (!this.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        return projectController.pushViewerButton();
    }

    /**
     * The lookup goes through the viewer controller of the mode after MODELER, not the editor
     * controller; no controller, or one of another type, gives null.
     */
    private NLFXPolymerViewerDriver getPolymerDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        AppMode appMode = AppMode.MODELER;
        appMode = appMode.getNext();

        NLFXAppController appController = appMode == null ? null : projectController.getViewerController(appMode);
        if (appController != null && (appController instanceof NLFXPolymerViewerController)) {
            return ((NLFXPolymerViewerController) appController).getDriver();
        }

        return null;
    }

    /**
     * Log form of the box: its first three components with NULL for each missing one, or NULL
     * overall for a null or short array.
     */
    private String strBox(Double[] box) {
        if (box != null && box.length >= 3) {
            return strDouble(box[0]) + " " + strDouble(box[1]) + " " + strDouble(box[2]);
        } else {
            return "NULL";
        }
    }

    private String strDouble(Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x);
        } else {
            return "NULL";
        }
    }

    /**
     * Fixed description; it does not include the monomer, count or box.
     */
    @Override
    public String toString() {
        return "Polymer Model: the current version does not support.";
    }
}
