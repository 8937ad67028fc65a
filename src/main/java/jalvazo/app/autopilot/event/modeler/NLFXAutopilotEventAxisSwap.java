/*
 * Parses an autopilot call that exchanges two cell axes and runs it as one modeler operation. The
 * factory registered under FUNCTION_NAME accepts the two axis indices either as two parameters or
 * as one parameter holding a list. When the operation runs, it brings up the project and its
 * modeler, opens the cell tab and passes both indices to the modeler driver's axis swapping. A
 * failure at any of these steps makes the operation report false.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;

import java.util.List;

public final class NLFXAutopilotEventAxisSwap extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_axis_swapping";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            // A lone parameter is split with parseList, so one list argument and two separate
            // arguments both give two entries. When there are two or more parameters, they are
            // used as given.
            if (parameters != null && parameters.length == 1) {
                parameters = eventParser.parseList(parameters[0]);
            }

            // The call is rejected when there are fewer than two entries or when parseList gave
            // null. Entries after the second are ignored, and the two indices are not compared
            // with each other.
            if (parameters == null || parameters.length < 2) {
                return null;
            }

            Integer axis1 = eventParser.parseInteger(parameters[0], true);
            if (axis1 == null) {
                return null;
            }

            Integer axis2 = eventParser.parseInteger(parameters[1], true);
            if (axis2 == null) {
                return null;
            }

            return new NLFXAutopilotEventAxisSwap(axis1, axis2);
        });
    }

    private int axis1;
    private int axis2;

    private NLFXAutopilotEventAxisSwap(int axis1, int axis2) {
        this.axis1 = axis1;
        this.axis2 = axis2;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

        // This is the only step, and it runs the same whether or not semi-auto is set.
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
                .append(" ").append(this.axis1).append(" ").append(this.axis2)
                .toString());

        boolean done = true;
        // Short-circuit chain: once a step fails, the steps after it are skipped and false is
        // returned.
        done = done && super.showProject(projectController);
        done = done && super.showModeler(projectController);
        if (!done) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = super.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCellTab();
        // The cell tab is opened first without checking its outcome; the swap's boolean becomes
        // the result.
        done = done && modelerDriver.runAxisSwapping(this.axis1, this.axis2);

        return done;
    }

    @Override
    public String toString() {
        char axisch1;
        // Indices map 0 to 'a', 1 to 'b' and anything else to 'c'. Swapping 0 and 2 reads 'Swap
        // a-axis and c-axis.'
        if (this.axis1 == 0) {
            axisch1 = 'a';
        } else if (this.axis1 == 1) {
            axisch1 = 'b';
        } else {
            axisch1 = 'c';
        }

        char axisch2;
        if (this.axis2 == 0) {
            axisch2 = 'a';
        } else if (this.axis2 == 1) {
            axisch2 = 'b';
        } else {
            axisch2 = 'c';
        }

        return new StringBuilder()
                .append("Swap ").append(axisch1)
                .append("-axis and ").append(axisch2)
                .append("-axis.")
                .toString();
    }
}
