/*
 * Registers an event that translates the cell by three components along a, b and c. The factory
 * accepts either three parameters or one parameter holding a list of them, and any component that
 * does not parse becomes 0. The single operation shows the project and the modeler, fetches the
 * modeler driver and runs the translation from the cell tab, returning the driver's result.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventTransCell extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_trans_cell";

    /**
     * Translation components along a, b and c, stored as primitives and fixed when the event is
     * built.
     */
    private double a;

    private double b;

    private double c;

    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            NLFXAutopilotEventTransCell autopilotEvent = null;

            // a single parameter is a list of the three components
            if (params != null && params.length == 1) {
                // The single parameter is replaced by its parsed list items, so "[0.5, 0, 0]" then
                // goes through the same three-value path as three separate parameters.
                params = parser.parseList(params[0]);
            }

            // Fewer than three values, including exactly two parameters or a list of one or two
            // items, give no event; values beyond three are ignored.
            if (params != null && params.length >= 3) {
                Double a = parser.parseDouble(params[0]);
                // An unparseable component falls back to 0.0, so "x, 0.5, 0" translates by 0, 0.5,
                // 0.
                if (a == null) {
                    a = 0.0;
                }

                Double b = parser.parseDouble(params[1]);
                if (b == null) {
                    b = 0.0;
                }

                Double c = parser.parseDouble(params[2]);
                if (c == null) {
                    c = 0.0;
                }

                // An all-zero translation still builds an event, unlike the identity case in the
                // super cell event.
                autopilotEvent = new NLFXAutopilotEventTransCell(a, b, c);

            }

            return autopilotEvent;
        });
    }

    private NLFXAutopilotEventTransCell(final double a, final double b, final double c) {
        super();

        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    /**
     * Logs the three components, then stops with false at the first of the project, modeler or
     * driver steps that fails.
     */
    private boolean performOperation(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " "
                + SmartFromatter.formatDouble(this.a) + " "
                + SmartFromatter.formatDouble(this.b) + " "
                + SmartFromatter.formatDouble(this.c));

        boolean ret = true;
        ret = ret && this.showProject(projectController);
        ret = ret && this.showModeler(projectController);
        if (!ret) {
            return false;
        }

        final NLFXModelerEditorDriver modelerDriver = this.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCellTab();
        // The stored components are passed to the driver unchanged, and its boolean becomes the
        // operation's result.
        return modelerDriver.runTranslationOfCell(this.a, this.b, this.c);
    }

    @Override
    public String toString() {
        return "Translation of Cell: a -> " + SmartFromatter.formatDouble(this.a) + ", "
                + "b -> " + SmartFromatter.formatDouble(this.b) + ", "
                + "c -> " + SmartFromatter.formatDouble(this.c) + ".";
    }
}
