/*
 * Parses an autopilot call that flips one cell axis and runs it as a single modeler operation.
 * register installs a factory under FUNCTION_NAME that reads the axis index from the first
 * parameter. When the operation runs, it brings the project and its modeler to the front, opens
 * the cell tab and passes the axis to the modeler driver's axis inversion. The result is true only
 * if every step in that chain reports success.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventAxisInv extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_axis_inversion";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        // The factory returns null, so no event is created, when there is no parameter or the
        // first one does not parse as an integer. Any further parameters are ignored.
        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            if (parameters == null || parameters.length < 1) {
                return null;
            }

            Integer axis = eventParser.parseInteger(parameters[0], true);
            if (axis == null) {
                return null;
            }

            return new NLFXAutopilotEventAxisInv(axis);
        });
    }

    private int axis;

    private NLFXAutopilotEventAxisInv(int axis) {
        this.axis = axis;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

        // This is the only step. The semi-auto flag is not used, so automatic and semi-automatic
        // runs behave the same.
        autopilotOperations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME)
                .append(" ").append(this.axis)
                .toString());

        boolean done = true;
        // && short-circuits, so the modeler is not shown when showing the project failed.
        done = done && super.showProject(projectController);
        done = done && super.showModeler(projectController);
        if (!done) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = super.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        // The tab switch returns nothing to check; only the inversion's boolean decides the
        // result.
        modelerDriver.showCellTab();
        done = done && modelerDriver.runAxisInversion(this.axis);

        return done;
    }

    @Override
    public String toString() {
        char axisch;
        // Any index other than 0 or 1 prints as 'c', so axis 2 and axis 7 both read 'Invert
        // c-axis.'
        if (this.axis == 0) {
            axisch = 'a';
        } else if (this.axis == 1) {
            axisch = 'b';
        } else {
            axisch = 'c';
        }

        return new StringBuilder()
                .append("Invert ").append(axisch).append("-axis.")
                .toString();
    }
}
