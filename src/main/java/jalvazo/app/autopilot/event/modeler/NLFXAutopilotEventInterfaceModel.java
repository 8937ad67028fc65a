/*
 * Builds an interface model from two slabs by scripting the modeler's dual-slabs viewer and its
 * slab and interface editors. register() parses the event parameters into two Miller indices,
 * optional slab widths, vacuum and strain. The constructor appends a slab-vacuum event's
 * operations to the inherited operations list. initializeOperations() then appends fourteen
 * operations in a fixed order: start dual slabs, start/run/end the left slab, load the second
 * model, start/run/end the right slab, start the interface, run four interface steps, and
 * post-process. The slabModeling field carries state from each slab-start operation to its run and
 * end operations. Two steps hand off to background threads that report back through
 * batch.restartBatchAutomatically.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXAppController;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilotBatch;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.app.project.editor.modeler.interfacemodel.NLFXInterfaceEditorController;
import jalvazo.app.project.editor.modeler.interfacemodel.NLFXInterfaceEditorDriver;
import jalvazo.app.project.editor.modeler.slabmodel.NLFXSlabEditorController;
import jalvazo.app.project.editor.modeler.slabmodel.NLFXSlabEditorDriver;
import jalvazo.app.project.viewer.modeler.dualslabs.NLFXDualSlabsViewerController;
import jalvazo.app.project.viewer.modeler.dualslabs.NLFXDualSlabsViewerDriver;
import jalvazo.app.project.viewer.modeler.dualslabs.NLFXSlabMillerDialog;
import jalvazo.atoms.model.Cell;
import jalvazo.com.str.SmartFromatter;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public final class NLFXAutopilotEventInterfaceModel extends NLFXAutopilotEventModeler {

    /**
     * Passed with most results as their pause value; the value's unit is defined by
     * NLFXAutopilotResult.
     */
    private static final long PAUSING_TIME = 1000;

    private static final long PAUSING_TIME_SHORT = 500;

    /**
     * Atom-count threshold in afterInterfaceModel; cells with at most this many atoms skip
     * runPrimitiveSlab.
     */
    private static final int LARGE_NUM_ATOMS = 32;

    private static final String FUNCTION_NAME = "nanolabo_modeler_interface_model";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, (params) -> {
            // Params 0 to 7 are required and an optional ninth holds the strain; fewer than eight
            // params yields null, so no event is created.
            if (params == null || params.length < 8) {
                return null;
            }

            String modelName = parser.parseString(params[0]);
            modelName = modelName == null ? null : modelName.trim();

            // A missing or whitespace-only model name rejects the whole event, because
            // setAdditionalModel searches for the second model by this name.
            if (modelName == null || modelName.isEmpty()) {
                return null;
            }

            Integer[] miller1 = parser.parseIntegerList(params[1]);
            // A list that is missing, shorter than three or null in any of its first three entries
            // falls back to (1, 0, 0) rather than failing.
            if (miller1 == null || miller1.length < 3
                    || miller1[0] == null || miller1[1] == null || miller1[2] == null) {
                miller1 = new Integer[] {1, 0, 0};
            }

            Integer[] miller2 = parser.parseIntegerList(params[2]);
            if (miller2 == null || miller2.length < 3
                    || miller2[0] == null || miller2[1] == null || miller2[2] == null) {
                miller2 = new Integer[] {1, 0, 0};
            }

            // With four values the fourth replaces the third and only the first three are kept, so
            // [1, 0, -1, 2] becomes (1, 0, 2).
            if (miller1.length == 4) {
                miller1[2] = miller1[3];
            }

            if (miller2.length == 4) {
                miller2[2] = miller2[3];
            }

            Double width1 = parser.parseDouble(params[3]);
            // A negative width is discarded as if absent. A null width makes the run step succeed
            // without touching the slab width.
            if (width1 != null && width1 < 0) {
                width1 = null;
            }

            if (width1 != null) {
                Boolean widthUnit = parser.parseBoolean(params[4]);
                // Only an explicit false flag flips the sign, so width 5 with flag false becomes
                // -5; a missing or unparseable flag keeps it positive. The sign is what carries
                // the flag on to setSlabWidth.
                if (widthUnit != null && !widthUnit) {
                    width1 = -width1;
                }
            }

            Double width2 = parser.parseDouble(params[5]);
            if (width2 != null && width2 < 0) {
                width2 = null;
            }

            if (width2 != null) {
                Boolean widthUnit = parser.parseBoolean(params[6]);
                if (widthUnit != null && !widthUnit) {
                    width2 = -width2;
                }
            }

            Double lowerVacuum = null;
            Double upperVacuum = null;
            Double[] vacuum = parser.parseDoubleList(params[7]);
            // One value sets both sides, so [10] gives lower = upper = 10. Two or more values use
            // the first two, and a missing or empty list leaves both null.
            if (vacuum != null && vacuum.length > 0) {
                if (vacuum.length >= 2) {
                    lowerVacuum = vacuum[0];
                    upperVacuum = vacuum[1];
                } else {
                    lowerVacuum = vacuum[0];
                    upperVacuum = vacuum[0];
                }
            }

            Double strain = null;
            if (params.length > 8) {
                strain = parser.parseDouble(params[8]);
            }

            // Primitive arrays are built here, so the later steps and toString work on plain ints.
            return new NLFXAutopilotEventInterfaceModel(
                    modelName, new int[] {miller1[0], miller1[1], miller1[2]},
                    new int[] {miller2[0], miller2[1], miller2[2]},
                    width1, width2, lowerVacuum, upperVacuum, strain);
        });
    }

    private String modelName;

    /**
     * Mutated in place when the semi-auto Miller dialog is confirmed, so edits persist for
     * toString and any later use.
     */
    private int[] miller1;

    private int[] miller2;

    private Double width1;

    private Double width2;

    private Double lowerVacuum;

    private Double upperVacuum;

    /**
     * Null when the ninth param is absent; it is passed unchanged to runAcceptableStrain in
     * interface step 1.
     */
    private Double strain;

    /**
     * True only between a slab-start operation that started slab mode and the matching end
     * operation. The run and end operations read it to decide whether to act or to pass through.
     */
    private boolean slabModeling;

    private NLFXAutopilotEventInterfaceModel(String modelName, int[] miller1, int[] miller2,
            Double width1, Double width2, Double lowerVacuum, Double upperVacuum, Double strain) {
        super();

        this.modelName = modelName;
        this.miller1 = miller1;
        this.miller2 = miller2;
        this.width1 = width1;
        this.width2 = width2;
        this.lowerVacuum = lowerVacuum;
        this.upperVacuum = upperVacuum;
        this.strain = strain;

        // This must start false so that a run or end operation reached without a successful start
        // passes through.
        this.slabModeling = false;

        // The vacuum operations go into this.operations at construction, ahead of anything later
        // appended to that same list.
        NLFXAutopilotEventSlabVacuum event = new NLFXAutopilotEventSlabVacuum(
                this.lowerVacuum, this.upperVacuum);
        event.initializeOperations(this.operations);
    }

    @Override
    public void stopOperations() {
        // do nothing
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        // Each lambda receives the project controller and the semi-auto flag, and returns a result
        // whose boolean is the step's success.
        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.startDualSlabs(projectController), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            // A null result means the left side cannot start slab mode. The step still reports
            // true so the batch continues, and the cleared flag makes the following run and end
            // operations no-ops.
            Boolean startedSlabMode = this.startSlabModel(
                    projectController, true, this.miller1, semiAuto);
            if (startedSlabMode == null) {
                this.slabModeling = false;
                return new NLFXAutopilotResult(true);
            } else {
                this.slabModeling = startedSlabMode.booleanValue();
                return new NLFXAutopilotResult(
                        this.slabModeling, PAUSING_TIME);
            }
        });

        operations.add((projectController, semiAuto) -> {
            if (this.slabModeling) {
                return new NLFXAutopilotResult(
                        this.width1 == null ? true : this.runSlabModel(projectController, this.width1), PAUSING_TIME,
                        semiAuto ? (manual) -> this.changeToManualSlabMode(projectController, manual) : null);
            } else {
                return new NLFXAutopilotResult(true);
            }
        });

        operations.add((projectController, semiAuto) -> {
            if (this.slabModeling) {
                // The flag is cleared before ending, so a repeated end step is harmless. In
                // semi-auto mode the step succeeds without pressing the viewer button.
                this.slabModeling = false;
                return new NLFXAutopilotResult(
                        semiAuto ? true : this.endSlabModel(projectController), PAUSING_TIME);
            } else {
                return new NLFXAutopilotResult(true);
            }
        });

        operations.add((projectController, semiAuto) -> {
            // Passes -1 instead of a pause constant. The real outcome of loading the model comes
            // later from the thread started in setAdditionalModel, which calls
            // batch.restartBatchAutomatically.
            return new NLFXAutopilotResult(
                    this.setAdditionalModel(projectController), -1);
        });

        // This block mirrors the left-slab trio on the right side and reuses slabModeling, which
        // the left end step has already reset.
        operations.add((projectController, semiAuto) -> {
            Boolean startedSlabMode = this.startSlabModel(
                    projectController, false, this.miller2, semiAuto);
            if (startedSlabMode == null) {
                this.slabModeling = false;
                return new NLFXAutopilotResult(true);
            } else {
                this.slabModeling = startedSlabMode.booleanValue();
                return new NLFXAutopilotResult(
                        this.slabModeling, PAUSING_TIME);
            }
        });

        operations.add((projectController, semiAuto) -> {
            if (this.slabModeling) {
                return new NLFXAutopilotResult(
                        this.width2 == null ? true : this.runSlabModel(projectController, this.width2), PAUSING_TIME,
                        semiAuto ? (manual) -> this.changeToManualSlabMode(projectController, manual) : null);
            } else {
                return new NLFXAutopilotResult(true);
            }
        });

        operations.add((projectController, semiAuto) -> {
            if (this.slabModeling) {
                this.slabModeling = false;
                return new NLFXAutopilotResult(
                        semiAuto ? true : this.endSlabModel(projectController), PAUSING_TIME);
            } else {
                return new NLFXAutopilotResult(true);
            }
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.startInterfaceModel(projectController), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.runInterfaceModel(projectController, false, 1), PAUSING_TIME_SHORT);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.runInterfaceModel(projectController, false, 2), PAUSING_TIME_SHORT);
        });

        operations.add((projectController, semiAuto) -> {
            // Step 3 also returns -1. Its final result is delivered by the waiting thread started
            // in runInterfaceModel, with a manual-mode callback attached in semi-auto mode.
            return new NLFXAutopilotResult(
                    this.runInterfaceModel(projectController, semiAuto, 3), -1);
        });

        operations.add((projectController, semiAuto) -> {
            // In semi-auto mode finishing is skipped and the step reports success, so
            // finishInterfaceModel is called only in fully automatic runs.
            return new NLFXAutopilotResult(semiAuto ? true :
                this.runInterfaceModel(projectController, false, 4), PAUSING_TIME);
        });

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(
                    this.afterInterfaceModel(projectController), PAUSING_TIME);
        });
    }

    private boolean startDualSlabs(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) "
                + this.modelName + " " + this.miller1[0] + " " + this.miller1[1] + " " + this.miller1[2] + " "
                + this.miller2[0] + " " + this.miller2[1] + " " + this.miller2[2] + " "
                + this.strDouble(this.width1) + " " + this.strDouble(this.width2) + " "
                + this.strDouble(this.lowerVacuum) + " " + this.strDouble(this.upperVacuum) + " "
                + this.strDouble(this.strain));

        // Both views must be shown before the driver is used; showModeler is skipped once
        // showProject fails.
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

        // The slab tab is shown first, then the result of startInterfaceModel decides whether the
        // step succeeds.
        modelerDriver.showSlabTab();
        return modelerDriver.startInterfaceModel();
    }

    private boolean setAdditionalModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (model:set)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // Depth 1 is the mode one getNext() after MODELER, where the dual-slabs viewer must be
        // active.
        AppMode appMode = this.getAppModeOfModeler(1);
        // If the project is not in the dual-slabs viewer mode, the step fails at once without
        // searching for the model.
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        NLFXDualSlabsViewerDriver dualSlabsDriver = this.getDualSlabsDriver(projectController);
        if (dualSlabsDriver == null) {
            return false;
        }

        NLFXAutopilotEventSetModel event = new NLFXAutopilotEventSetModel(this.modelName, true);
        // The batch is copied to a local variable so the background thread uses the value current
        // when the step ran.
        NLFXAutopilotBatch batch = this.batch;

        // The search runs off the calling thread. If no cell is found, a failed result is reported
        // to the batch, or nothing is reported when there is no batch.
        Thread thread = new Thread(() -> {
            Cell cell = event.searchModel();
            if (cell == null) {
                if (batch == null) {
                    return;
                } else {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(false));
                    return;
                }
            }

            // The right-slab model is set through Platform.runLater on the JavaFX thread, and
            // whether it took is reported with a pause.
            Platform.runLater(() -> {
                boolean hasSetCell = dualSlabsDriver.setRightSlabMode(cell);
                if (batch == null) {
                    return;
                } else {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(hasSetCell, PAUSING_TIME));
                }
            });
        });

        thread.start();

        // This true only means the background work was launched; the model outcome arrives through
        // restartBatchAutomatically.
        return true;
    }

    /**
     * Returns null when the requested side cannot start slab mode. Returns false when a
     * precondition fails. Otherwise returns the driver's result.
     */
    private Boolean startSlabModel(NLFXProjectController projectController,
            boolean leftSlab, int[] miller, boolean semiAuto) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (slab:start)");

        if (!this.showProject(projectController)) {
            return false;
        }

        AppMode appMode = this.getAppModeOfModeler(1);
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        NLFXDualSlabsViewerDriver dualSlabsDriver = this.getDualSlabsDriver(projectController);
        if (dualSlabsDriver == null) {
            return false;
        }

        // Only the requested side is checked. If it is unavailable, control falls through to the
        // null return.
        if (leftSlab) {
            if (dualSlabsDriver.isAvailableLeftSlabMode()) {
                if (semiAuto) {
                    // The dialog writes into the same array that is then passed to the driver, so
                    // the edited indices are the ones used.
                    this.editMillerIndex(leftSlab, miller);
                }
                return dualSlabsDriver.startLeftSlabMode(miller[0], miller[1], miller[2]);
            }
        } else {
            if (dualSlabsDriver.isAvailableRightSlabMode()) {
                if (semiAuto) {
                    this.editMillerIndex(leftSlab, miller);
                }
                return dualSlabsDriver.startRightSlabMode(miller[0], miller[1], miller[2]);
            }
        }

        return null;
    }

    private void editMillerIndex(boolean leftSlab, int[] miller) {
        if (miller == null || miller.length < 3) {
            return;
        }

        NLFXSlabMillerDialog dialog = new NLFXSlabMillerDialog(miller, leftSlab ? "Left" : "Right");
        // showAndWait blocks until the dialog closes. A cancelled dialog gives an empty Optional
        // and leaves the indices unchanged.
        Optional<int[]> optMiller = dialog.showAndWait();

        int[] miller_ = null;
        if (optMiller != null && optMiller.isPresent()) {
            miller_ = optMiller.get();
        }

        if (miller_ == null || miller_.length < 3) {
            return;
        }

        // Only the first three values are copied, and element by element, so the caller's array,
        // which is this event's field, sees the change.
        miller[0] = miller_[0];
        miller[1] = miller_[1];
        miller[2] = miller_[2];
    }

    private boolean runSlabModel(NLFXProjectController projectController, Double width) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (slab:run)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // Depth 2 is the editor mode two getNext() steps after MODELER. Here that is the slab
        // editor.
        AppMode appMode = this.getAppModeOfModeler(2);
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        NLFXSlabEditorDriver slabDriver = this.getSlabDriver(projectController);
        if (slabDriver == null) {
            return false;
        }

        // A null width skips setSlabWidth and succeeds. A rejected width makes the whole step
        // fail.
        if (width != null) {
            if (!slabDriver.setSlabWidth(width)) {
                return false;
            }
        }

        return true;
    }

    private boolean endSlabModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (slab:end)");

        if (!this.showProject(projectController)) {
            return false;
        }

        AppMode appMode = this.getAppModeOfModeler(2);
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        // The step's success is whatever pushViewerButton reports.
        return projectController.pushViewerButton();
    }

    private boolean startInterfaceModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (interface:start)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // The interface can only be started from the dual-slabs viewer mode at depth 1.
        AppMode appMode = this.getAppModeOfModeler(1);
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        NLFXDualSlabsViewerDriver dualSlabsDriver = this.getDualSlabsDriver(projectController);
        if (dualSlabsDriver == null) {
            return false;
        }

        return dualSlabsDriver.startInterfaceMode();
    }

    private boolean runInterfaceModel(NLFXProjectController projectController, boolean semiAuto, int step) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (interface:run) " + step);

        if (!this.showProject(projectController)) {
            return false;
        }

        AppMode appMode = this.getAppModeOfModeler(2);
        if (projectController.getAppMode() != appMode) {
            return false;
        }

        NLFXInterfaceEditorDriver interfaceDriver = this.getInterfaceDriver(projectController);
        if (interfaceDriver == null) {
            return false;
        }

        // Steps are dispatched by number: 1 sets the acceptable strain, 2 adjusts lattices, 3
        // starts surface matching and 4 finishes. Any other number returns false.
        if (step == 1) {
            return interfaceDriver.runAcceptableStrain(this.strain);
        }

        if (step == 2) {
            return interfaceDriver.runAdjustingLattices();
        }

        if (step == 3) {
            // Without a batch, no waiting thread is started and only the synchronous
            // runSurfaceMatching result is returned.
            NLFXAutopilotBatch batch = this.batch;
            if (batch != null) {
                // The thread is started before runSurfaceMatching is called. waitSurfaceMatching's
                // outcome, not this method's return value, is what the batch is restarted with.
                Thread thread = new Thread(() -> {
                    batch.restartBatchAutomatically(new NLFXAutopilotResult(
                            interfaceDriver.waitSurfaceMatching(), PAUSING_TIME,
                            semiAuto ? (manual) -> this.changeToManualIntefaceMode(projectController, manual) : null));
                });
                thread.start();
            }

            return interfaceDriver.runSurfaceMatching();
        }

        if (step == 4) {
            return interfaceDriver.finishInterfaceModel();
        }

        return false;
    }

    private boolean afterInterfaceModel(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (after)");

        if (!this.showProject(projectController)) {
            return false;
        }

        // By this point the project must be back in MODELER mode, not in any derived mode.
        if (projectController.getAppMode() != AppMode.MODELER) {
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

        // numAtoms(true) is compared against 32; for example, 20 atoms returns at once, while 40
        // atoms goes on to runPrimitiveSlab.
        if (cell.numAtoms(true) <= LARGE_NUM_ATOMS) {
            return true;
        }

        // Every path from here returns true, so the outcome of runPrimitiveSlab never affects the
        // step's result.
        if (!modelerDriver.runPrimitiveSlab()) {
            return true;
        }

        return true;
    }

    /**
     * Called with manual true, it enters manual slab editing; called with false, it undoes the
     * same toggles without showing a message.
     */
    private void changeToManualSlabMode(NLFXProjectController projectController, boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual-slab) " + manual);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            // The mainController is null-checked, so isolation is skipped when there is none and
            // the other toggles still run.
            mainController.isolateProject(manual, projectController.getProject());
        }

        // The vacuum-width control is toggled only when the slab editor's mode is the current one.
        AppMode appMode = this.getAppModeOfModeler(2);
        if (projectController.getAppMode() == appMode) {
            NLFXSlabEditorDriver slabDriver = this.getSlabDriver(projectController);
            if (slabDriver != null) {
                slabDriver.disableVacuumWidth(manual);
            }
        }

        projectController.enhanceViewerButton(manual);

        if (manual) {
            this.showMessageForManualMode("Edit the model of Slab." + System.lineSeparator()
                    + "Press the button '\u2190' at the left-bottom, after you finish the modeling.");
        }
    }

    /**
     * This has the same toggling scheme as changeToManualSlabMode, and it also disables the bottom
     * of the project pane while manual is true.
     */
    private void changeToManualIntefaceMode(NLFXProjectController projectController, boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual-interface) " + manual);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manual, projectController.getProject());
        }

        BorderPane projectPane = projectController.getProjectPane();
        // If the pane or its bottom node is null, this toggle is skipped.
        Node projectBottom = projectPane == null ? null : projectPane.getBottom();
        if (projectBottom != null) {
            projectBottom.setDisable(manual);
        }

        AppMode appMode = this.getAppModeOfModeler(2);
        if (projectController.getAppMode() == appMode) {
            NLFXInterfaceEditorDriver interfaceDriver = this.getInterfaceDriver(projectController);
            if (interfaceDriver != null) {
                interfaceDriver.disableVacuumWidth(manual);
                // The finish button is refreshed later on the JavaFX thread, after the
                // vacuum-width state has changed.
                Platform.runLater(() -> interfaceDriver.updateFinishButton());
            }
        }

        if (manual) {
            this.showMessageForManualMode("Edit the model of Interface." + System.lineSeparator()
                    + "Press the button '\u2191' at the right-top, after you finish the modeling.");
        }
    }

    private NLFXDualSlabsViewerDriver getDualSlabsDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        // The dual-slabs viewer is looked up as the viewer controller registered for the depth-1
        // mode.
        AppMode appMode = this.getAppModeOfModeler(1);

        NLFXAppController appController = appMode == null ? null : projectController.getViewerController(appMode);
        // The instanceof check returns null when that mode's viewer has another type, rather than
        // failing with a cast exception.
        if (appController != null && appController instanceof NLFXDualSlabsViewerController) {
            return ((NLFXDualSlabsViewerController) appController).getDriver();
        }

        return null;
    }

    private NLFXSlabEditorDriver getSlabDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        // The slab and interface editors share the depth-2 mode, so whichever editor controller is
        // registered decides which of getSlabDriver and getInterfaceDriver returns non-null.
        AppMode appMode = this.getAppModeOfModeler(2);

        NLFXAppController appController = appMode == null ? null : projectController.getEditorController(appMode);
        if (appController != null && appController instanceof NLFXSlabEditorController) {
            return ((NLFXSlabEditorController) appController).getDriver();
        }

        return null;
    }

    private NLFXInterfaceEditorDriver getInterfaceDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        AppMode appMode = this.getAppModeOfModeler(2);

        NLFXAppController appController = appMode == null ? null : projectController.getEditorController(appMode);
        if (appController != null && appController instanceof NLFXInterfaceEditorController) {
            return ((NLFXInterfaceEditorController) appController).getDriver();
        }

        return null;
    }

    /**
     * Follows getNext() depth times from MODELER. It returns null if the chain ends first, and the
     * driver lookups then give null.
     */
    private AppMode getAppModeOfModeler(int depth) {
        AppMode appMode = AppMode.MODELER;

        for (int i = 0; i < depth; i++) {
            // Once null, the mode stays null; with depth 0 the loop does not run and MODELER is
            // returned.
            appMode = appMode == null ? null : appMode.getNext();
        }

        return appMode;
    }

    private String strDouble(Double x) {
        // Missing values are logged as the literal NULL.
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        // This reads the current Miller arrays, so indices edited in the semi-auto dialog appear
        // here.
        return "Interface Model with " + this.modelName + ": ("
                + this.miller1[0] + " " + this.miller1[1] + " " + this.miller1[2] + ") / ("
                + this.miller2[0] + " " + this.miller2[1] + " " + this.miller2[2] + ")";
    }
}
