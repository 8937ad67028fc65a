/*
 * Drives the modeler through slab construction. The factory parses a Miller index, an optional
 * slab width and vacuum widths from four params. The event contributes four steps: start the slab
 * editor with the index, set the width, push the viewer button, and, back in the modeler, run the
 * primitive-slab operation on cells above an atom threshold and fix their lower half. The
 * constructor also hands the same vacuum widths to an NLFXAutopilotEventSlabVacuum, whose steps go
 * into the inherited operations list. Each step checks the app mode: MODELER.getNext() for the
 * slab editor, MODELER afterwards. In semi-auto runs the width step offers a manual-mode callback
 * and the end step is skipped.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.app.project.editor.modeler.slabmodel.NLFXSlabEditorController;
import jalvazo.app.project.editor.modeler.slabmodel.NLFXSlabEditorDriver;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventSlabModel extends NLFXAutopilotEventModeler {

    /**
     * Pause value passed with the result of each of the four slab steps.
     */
    private static final long PAUSING_TIME = 1000;

    /**
     * Cells with at most this many atoms, as counted by numAtoms(true), are left unchanged by the
     * after step.
     */
    private static final int LARGE_NUM_ATOMS = 32;

    private static final String FUNCTION_NAME = "nanolabo_modeler_slab_model";

    public static void register(final NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, params -> {
            // Fewer than four params makes the factory return null, so no event is created.
            if (params != null && params.length >= 4) {

                Integer[] miller = eventParser.parseIntegerList(params[0]);
                // A missing or short index, or a null among the first three values, falls back to
                // (1, 0, 0).
                if (miller == null || miller.length < 3 || miller[0] == null || miller[1] == null || miller[2] == null) {
                    miller = new Integer[] { 1, 0, 0 };
                }
                // With four values only the first, second and fourth are kept, so 1 1 -2 3 becomes
                // (1, 1, 3).
                if (miller.length == 4) {
                    miller[2] = miller[3];
                }

                Double width = eventParser.parseDouble(params[1]);
                // A negative width is treated as absent, which later makes the width step succeed
                // without acting.
                if (width != null && width < 0) {
                    width = null;
                }

                if (width != null) {
                    Boolean widthUnit = eventParser.parseBoolean(params[2]);
                    // A kept width is negated when the third param parses as false, so 12 becomes
                    // -12. An unparsable flag leaves it positive.
                    if (widthUnit != null && !widthUnit.booleanValue()) {
                        width = -width;
                    }
                }

                Double lowerVacuum = null;
                Double upperVacuum = null;

                Double[] vacuum = eventParser.parseDoubleList(params[3]);
                // Two or more values set lower and upper in order, and extra values are ignored.
                // One value sets both, so 5 gives lower 5 and upper 5. With no values, both stay
                // null.
                if (vacuum != null && vacuum.length > 0) {
                    if (vacuum.length >= 2) {
                        lowerVacuum = vacuum[0];
                        upperVacuum = vacuum[1];
                    } else {
                        lowerVacuum = vacuum[0];
                        upperVacuum = vacuum[0];
                    }
                }

                return new NLFXAutopilotEventSlabModel(new int[] {
                        miller[0].intValue(), miller[1].intValue(), miller[2].intValue() }, width, lowerVacuum, upperVacuum);
            }

            return null;
        });
    }

    /**
     * Always holds three indexes, as built by the factory.
     */
    private int[] miller;

    /**
     * Null means no width is set, and the run step then succeeds without touching the slab editor.
     */
    private Double width;

    private Double lowerVacuum;

    private Double upperVacuum;

    private NLFXAutopilotEventSlabModel(final int[] miller, final Double width, final Double lowerVacuum,
            final Double upperVacuum) {

        super();

        this.miller = miller;

        this.width = width;

        this.lowerVacuum = lowerVacuum;
        this.upperVacuum = upperVacuum;

        // The vacuum event's start, run and end steps are appended to the inherited operations
        // list here, carrying the same possibly-null widths.
        NLFXAutopilotEventSlabVacuum eventSlabVacuum =
            new NLFXAutopilotEventSlabVacuum(this.lowerVacuum, this.upperVacuum);
        eventSlabVacuum.initializeOperations(this.operations);
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.startSlabModel(projectController), PAUSING_TIME));

        // A null width yields true without calling runSlabModel. Only in semi-auto does the result
        // carry a callback that switches manual mode on or off.
        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.width == null ? true : this.runSlabModel(projectController),
            PAUSING_TIME, semiAuto ? manual -> this.changeToManualMode(projectController, manual) : null));

        // In semi-auto the viewer button is not pushed, and the step simply succeeds.
        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(semiAuto ? true : this.endSlabModel(projectController),
            PAUSING_TIME));

        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.afterSlabModel(projectController),
            PAUSING_TIME));
    }

    private boolean startSlabModel(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) "
            + this.miller[0] + " " + this.miller[1] + " " + this.miller[2] + " "
            + this.strDouble(this.width) + " " + this.strDouble(this.lowerVacuum) + " " + this.strDouble(this.upperVacuum));

        boolean shown = true;
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        NLFXModelerEditorDriver editorDriver = this.getModelerDriver(projectController);
        if (editorDriver == null) {
            return false;
        }

        editorDriver.showSlabTab();

        // Only the three stored indexes reach the driver; width and vacuum are applied by later
        // steps.
        return editorDriver.startSlabModel(this.miller[0], this.miller[1], this.miller[2]);
    }

    private boolean runSlabModel(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // The slab driver is taken from the editor of the mode after MODELER, so any other current
        // mode fails the step.
        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXSlabEditorDriver editorDriver = this.getSlabDriver(projectController);
        if (editorDriver == null) {
            return false;
        }

        if (this.width != null) {
            if (!editorDriver.setSlabWidth(this.width)) {
                return false;
            }
        }

        return true;
    }

    private boolean endSlabModel(final NLFXProjectController projectController) {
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

        // Once this has run, the after step expects the current mode to be MODELER.
        return projectController.pushViewerButton();
    }

    private boolean afterSlabModel(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (after)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // Requires the project to be back in MODELER mode after the viewer button was pushed.
        if (projectController.getAppMode() != AppMode.MODELER) {
            return false;
        }

        NLFXModelerEditorDriver editorDriver = this.getModelerDriver(projectController);
        if (editorDriver == null) {
            return false;
        }

        Cell cell = editorDriver.getCell();
        if (cell == null) {
            return false;
        }

        // Small cells end here with success and no atoms fixed.
        if (cell.numAtoms(true) <= LARGE_NUM_ATOMS) {
            return true;
        }

        // A failed primitive-slab run still counts as success; only the atom fixing is skipped.
        if (!editorDriver.runPrimitiveSlab()) {
            return true;
        }

        // fix the atoms in the lower half of the slab
        double height = cell.getC();
        // The cutoff is half the c length plus a small margin, so an atom lying exactly at the
        // midpoint is still fixed. With c = 20 the cutoff is 10.0001.
        height = 0.5 * height + 0.0001;

        Atom[] atoms = cell.listAtoms(true);
        if (atoms != null && atoms.length > 0) {
            for (Atom atom : atoms) {
                if (atom != null) {
                    double z = atom.getZ();
                    if (z <= height) {
                        // All three coordinates are fixed for each atom at or below the cutoff;
                        // atoms above it are left untouched.
                        atom.setProperty("fixedX", true);
                        atom.setProperty("fixedY", true);
                        atom.setProperty("fixedZ", true);
                    }
                }
            }
        }

        return true;
    }

    /**
     * With manual true, this isolates the project, disables the vacuum width, enhances the
     * viewer button and tells the user how to resume. With false, the same three calls are made
     * with false and no message is shown.
     */
    private void changeToManualMode(final NLFXProjectController projectController, final boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual) " + manual);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manual, projectController.getProject());
        }

        // The vacuum-width control is toggled only while the slab editor's mode is current.
        if (projectController.getAppMode() == AppMode.MODELER.getNext()) {
            NLFXSlabEditorDriver editorDriver = this.getSlabDriver(projectController);
            if (editorDriver != null) {
                editorDriver.disableVacuumWidth(manual);
            }
        }

        projectController.enhanceViewerButton(manual);

        if (manual) {
            this.showMessageForManualMode("Edit the model of Slab." + System.lineSeparator()
                + "Press the button '\u2190' at the left-bottom, after you finish the modeling.");
        }
    }

    /**
     * Returns null unless the editor registered for the mode after MODELER is an
     * NLFXSlabEditorController.
     */
    private NLFXSlabEditorDriver getSlabDriver(final NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        AppMode appModeNet = AppMode.MODELER;
        if (appModeNet != null) {
            appModeNet = appModeNet.getNext();
        }

        NLFXAppController editorController = appModeNet == null ? null : projectController.getEditorController(appModeNet);
        if (editorController == null || !(editorController instanceof NLFXSlabEditorController)) {
            return null;
        }

        return ((NLFXSlabEditorController) editorController).getDriver();
    }

    /**
     * Log helper that prints a missing value as NULL.
     */
    private String strDouble(Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        // Only the Miller index is shown; width and vacuum are left out.
        return "Slab Model: Miller Index = (" + this.miller[0] + " " + this.miller[1] + " " + this.miller[2] + ").";
    }
}
