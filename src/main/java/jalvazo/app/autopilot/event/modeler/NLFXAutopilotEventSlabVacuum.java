/*
 * Fills the modeler's slab-vacuum dialog with lower and upper vacuum widths in three steps that
 * share the dialog field. Start resets the field, shows the slab tab and opens the dialog with its
 * pane disabled. Run passes the widths to the editor driver while the dialog is showing. End hides
 * and forgets the dialog, then shows the project and modeler again. The factory accepts either two
 * separate values or one list, and the slab-model event builds an instance directly through the
 * protected constructor. In semi-auto runs the end step is skipped, and run offers a manual-mode
 * callback that unlocks the dialog and raises its window.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.app.project.viewer.modeler.slabvacuum.NLFXSlabVacuumDialog;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class NLFXAutopilotEventSlabVacuum extends NLFXAutopilotEventModeler {

    /**
     * Pause value given with the start and run results; the end result carries none.
     */
    private static final long PAUSING_TIME = 500;

    private static final String FUNCTION_NAME = "nanolabo_modeler_slab_vacuum";

    public static void register(final NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, params -> {
            // No params yields null, as does input where neither width parses.
            if (params != null && params.length >= 1) {

                Double lowerVacuum = null;
                Double upperVacuum = null;

                // Two or more params are parsed one value each. A lone param is read as a list,
                // where a single value serves both sides, so 4 gives lower 4 and upper 4.
                if (params.length >= 2) {
                    lowerVacuum = eventParser.parseDouble(params[0]);
                    upperVacuum = eventParser.parseDouble(params[1]);

                } else {
                    Double[] vacuum = eventParser.parseDoubleList(params[0]);
                    if (vacuum != null && vacuum.length > 0) {
                        if (vacuum.length >= 2) {
                            lowerVacuum = vacuum[0];
                            upperVacuum = vacuum[1];
                        } else {
                            lowerVacuum = vacuum[0];
                            upperVacuum = vacuum[0];
                        }
                    }
                }

                // One missing side is allowed; the event is rejected only when both are missing.
                if (lowerVacuum == null && upperVacuum == null) {
                    return null;
                }

                return new NLFXAutopilotEventSlabVacuum(lowerVacuum, upperVacuum);
            }

            return null;
        });
    }

    private Double lowerVacuum;

    private Double upperVacuum;

    /**
     * Set by the start step and read by run, end and the manual-mode callback. It is null after a
     * failed start and after end.
     */
    private NLFXSlabVacuumDialog dialog;

    protected NLFXAutopilotEventSlabVacuum(final Double lowerVacuum, final Double upperVacuum) {
        super();

        this.lowerVacuum = lowerVacuum;
        this.upperVacuum = upperVacuum;

        this.dialog = null;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.startSlabVacuum(projectController),
            PAUSING_TIME));

        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(this.runSlabVacuum(projectController),
            PAUSING_TIME, semiAuto ? manual -> this.changeToManualMode(projectController, manual) : null));

        operations.add((projectController, semiAuto) -> new NLFXAutopilotResult(semiAuto ? true : this.endSlabVacuum(projectController)));
    }

    private boolean startSlabVacuum(final NLFXProjectController projectController) {
        // Cleared first, so a failed start leaves no dialog from an earlier run for the later
        // steps.
        this.dialog = null;

        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (start) "
            + this.strDouble(this.lowerVacuum) + " " + this.strDouble(this.upperVacuum));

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

        this.dialog = editorDriver.showSlabVacuumDialog();

        if (this.dialog != null) {
            DialogPane dialogPane = this.dialog.getDialogPane();
            if (dialogPane != null) {
                // The pane stays disabled until changeToManualMode is called with manual true.
                dialogPane.setDisable(true);
            }
            // Hiding the dialog while a batch is running manually restarts that batch with a
            // success result.
            this.dialog.setOnHidden(event -> {
                if (NLFXAutopilot.getInstance().isBatchRunningManually()) {
                    NLFXAutopilot.getInstance().restartBatchManually(new NLFXAutopilotResult(true));
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private boolean runSlabVacuum(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

        // A dialog that is closed or was never opened fails the step.
        if (this.dialog != null && this.dialog.isShowing()) {

            NLFXModelerEditorDriver editorDriver = this.getModelerDriver(projectController);
            if (editorDriver == null) {
                return false;
            }

            // An absent width is sent to the driver as -1.
            return editorDriver.setSlabVacuum(this.dialog,
                this.lowerVacuum == null ? -1 : this.lowerVacuum.doubleValue(),
                this.upperVacuum == null ? -1 : this.upperVacuum.doubleValue());

        } else {
            return false;
        }
    }

    private boolean endSlabVacuum(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

        // Without a dialog from the start step, end fails before touching the view.
        if (this.dialog == null) {
            return false;
        }

        if (this.dialog.isShowing()) {
            this.dialog.hide();
        }
        // The field is cleared before the re-show below, so it stays null even if that re-show
        // fails.
        this.dialog = null;

        boolean shown = true;
        shown = shown && this.showProject(projectController);
        shown = shown && this.showModeler(projectController);
        if (!shown) {
            return false;
        }

        return true;
    }

    private void changeToManualMode(final NLFXProjectController projectController, final boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual) " + manual);

        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manual, projectController.getProject());
        }

        // Only turning manual mode on with a dialog present unlocks the pane and raises its stage.
        // Turning it off leaves the dialog as it is, while isolateProject above runs in both
        // cases.
        if (manual && this.dialog != null) {
            DialogPane dialogPane = this.dialog.getDialogPane();
            if (dialogPane != null) {
                dialogPane.setDisable(false);
            }
            Scene scene = dialogPane == null ? null : dialogPane.getScene();
            Window window = scene == null ? null : scene.getWindow();
            if (window != null && (window instanceof Stage)) {
                ((Stage) window).toFront();
                ((Stage) window).requestFocus();
            }
        }
    }

    private String strDouble(Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        // Missing widths print as *, unlike the NULL used in log lines.
        return "Slab Model: Vacuum Width = [" + this.toString(this.lowerVacuum) + ", " + this.toString(this.upperVacuum) + "].";
    }

    private String toString(final Double x) {
        return x == null ? "*" : SmartFromatter.formatDouble(x.doubleValue());
    }
}
