/*
 * Parses an autopilot call that replaces atoms of one element with another and drives the
 * modeler's substitution editor through three consecutive operations. The first shows the project
 * and modeler, opens the crystal tab and starts the substitution. The second requires the app to
 * have moved on to the mode after MODELER; it finds that mode's substitution editor and runs the
 * substitution by count, by rate or with neither. The third presses the project's viewer button.
 * In semi-auto mode, the second result carries a callback that hands the editing to the user, and
 * the third leaves the button to them.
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
import jalvazo.app.project.editor.modeler.substitution.NLFXSubstitutionEditorController;
import jalvazo.app.project.editor.modeler.substitution.NLFXSubstitutionEditorDriver;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventElemSubstitution extends NLFXAutopilotEventModeler {

    /**
     * Pause value given to the results of the start and run steps; the end step's result is built
     * without one.
     */
    private static final long PAUSING_TIME = 1000L;

    private static final String FUNCTION_NAME = "nanolabo_modeler_element_substitution";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            // At least three parameters are needed: source element, destination element and rate.
            // An atom count may follow as a fourth.
            if (parameters == null || parameters.length < 3) {
                return null;
            }

            String srcElem = eventParser.parseString(parameters[0]);
            // A null source is kept and passed on as null; the log line and toString show it as
            // '*'.
            srcElem = srcElem == null ? null : srcElem.trim();

            String dstElem = eventParser.parseString(parameters[1]);
            dstElem = dstElem == null ? null : dstElem.trim();
            if (dstElem == null || dstElem.isEmpty()) {
                return null;
            }

            // The comparison happens after trimming and is case-sensitive, so ' Si' against 'Si'
            // is rejected while 'si' against 'Si' is accepted.
            if (srcElem != null && srcElem.equals(dstElem)) {
                return null;
            }

            // Rate and count are not required to be non-null. Whatever the parser returns is
            // stored and only changes which substitution overload runs later.
            Double rate = eventParser.parseDouble(parameters[2]);
            Integer numAtoms = null;

            if (parameters.length > 3) {
                numAtoms = eventParser.parseInteger(parameters[3]);
            }

            return new NLFXAutopilotEventElemSubstitution(srcElem, dstElem, rate, numAtoms);
        });
    }

    private String srcElem;
    private String dstElem;
    private Double rate;
    private Integer numAtoms;

    private NLFXAutopilotEventElemSubstitution(String srcElem, String dstElem, Double rate, Integer numAtoms) {
        this.srcElem = srcElem;
        this.dstElem = dstElem;
        this.rate = rate;
        this.numAtoms = numAtoms;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

        // Steps run in the order they are added: start, then run, then end.
        autopilotOperations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.startElementSubstitution(projectController), PAUSING_TIME);
        });

        autopilotOperations.add((projectController, semiAuto) -> {
            // Only in semi-auto mode does the result carry a callback that switches the project
            // into or out of manual editing.
            return new NLFXAutopilotResult(this.runElementSubstitution(projectController),
                    PAUSING_TIME, semiAuto ? manual -> this.changeToManualMode(projectController, manual) : null);
        });

        autopilotOperations.add((projectController, semiAuto) -> {
            // In semi-auto mode this step reports success without pressing the viewer button.
            // The user is told to press '←' themselves.
            return new NLFXAutopilotResult(semiAuto ? true : this.endElementSubstitution(projectController));
        });
    }

    private boolean startElementSubstitution(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME).append(" (start)")
                .append(" ").append(this.srcElem == null ? "*" : this.srcElem)
                .append(" ").append(this.dstElem)
                .append(" ").append(this.strDouble(this.rate))
                .append(" ").append(this.strInteger(this.numAtoms))
                .toString());

        boolean done = true;
        done = done && super.showProject(projectController);
        done = done && super.showModeler(projectController);
        if (!done) {
            return false;
        }

        NLFXModelerEditorDriver modelerDriver = super.getModelerDriver(projectController);
        if (modelerDriver == null) {
            return false;
        }

        modelerDriver.showCrystalTab();
        // The crystal tab is opened without checking its outcome; the start call's boolean becomes
        // this step's result.
        done = done && modelerDriver.startElementSubstitution();

        return done;
    }

    private boolean runElementSubstitution(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME).append(" (run)")
                .toString());

        // Only the project is shown here, not the modeler, because the next check requires the app
        // to be in the substitution mode already.
        if (!super.showProject(projectController)) {
            return false;
        }

        // The run and end steps fail unless the app is still in MODELER.getNext(), the mode whose
        // editor getSubstitutionDriver looks up.
        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        NLFXSubstitutionEditorDriver substitutionDriver = this.getSubstitutionDriver(projectController);
        if (substitutionDriver == null) {
            return false;
        }

        // The count takes precedence: when both a count and a rate are present, the rate is
        // ignored. When neither is present, the two-argument overload runs.
        if (this.numAtoms != null) {
            return substitutionDriver.runElementSubstitution(this.srcElem, this.dstElem, this.numAtoms.intValue());
        }

        if (this.rate != null) {
            return substitutionDriver.runElementSubstitution(this.srcElem, this.dstElem, this.rate.doubleValue());
        }

        return substitutionDriver.runElementSubstitution(this.srcElem, this.dstElem);
    }

    private boolean endElementSubstitution(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME).append(" (end)")
                .toString());

        if (!super.showProject(projectController)) {
            return false;
        }

        if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
            return false;
        }

        // Pressing the viewer button is all this step does, and its boolean is the step's result.
        return projectController.pushViewerButton();
    }

    private void changeToManualMode(NLFXProjectController projectController, boolean manual) {
        if (projectController == null) {
            return;
        }

        System.out.println(new StringBuilder()
                .append("[Autopilot] ").append(FUNCTION_NAME).append(" (manual) ")
                .append(manual)
                .toString());

        // Without a main controller the project is not isolated, but the viewer button is still
        // updated and the message is still shown.
        NLFXMainController mainController = projectController.getMainController();
        if (mainController != null) {
            mainController.isolateProject(manual, projectController.getProject());
        }
        projectController.enhanceViewerButton(manual);

        // For manual false, false is passed to both calls above and no message is shown.
        if (manual) {
            super.showMessageForManualMode(new StringBuilder()
                    .append("Edit the model of Element Substitution.")
                    .append(System.lineSeparator())
                    .append("Press the button '←' at the left-bottom, after you finish the modeling.")
                    .toString());
        }
    }

    private NLFXSubstitutionEditorDriver getSubstitutionDriver(NLFXProjectController projectController) {
        if (projectController == null) {
            return null;
        }

        // The substitution editor is looked up under the mode that follows MODELER; a null next
        // mode gives no driver.
        AppMode appMode = AppMode.MODELER;
        appMode = appMode.getNext();

        NLFXAppController appController = appMode == null ? null : projectController.getEditorController(appMode);
        // Any other controller type for that mode gives null, and the run step then fails.
        if (appController == null || !(appController instanceof NLFXSubstitutionEditorController)) {
            return null;
        }

        return ((NLFXSubstitutionEditorController) appController).getDriver();
    }

    /**
     * Used only for the log line, where a null rate prints as 'NULL'.
     */
    private String strDouble(Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    private String strInteger(Integer i) {
        if (i != null) {
            return i.toString();
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        String srcElem = null;
        if (this.srcElem != null && !this.srcElem.isEmpty()) {
            srcElem = this.srcElem;
        } else {
            srcElem = "*";
        }

        String dstElem = null;
        if (this.dstElem != null && !this.dstElem.isEmpty()) {
            dstElem = this.dstElem;
        } else {
            dstElem = "*";
        }

        String opt = null;
        // As in the run step, the count wins over the rate; numAtoms 12 gives ' (#12).'.
        if (this.numAtoms != null) {
            opt = new StringBuilder()
                    .append("#").append(this.numAtoms.toString())
                    .toString();
        } else if (this.rate != null) {
            double percent = this.rate.doubleValue() * 100;
            // Rates of at least one percent get one decimal, so 0.25 gives '25.0%'. Smaller ones,
            // such as 0.004 (a percent of 0.4), go through SmartFromatter instead.
            if (percent >= 1.0) {
                opt = String.format("%.1f%%", percent);
            } else {
                opt = new StringBuilder()
                        .append(SmartFromatter.formatDouble(percent)).append("%")
                        .toString();
            }
        }
        if (opt != null) {
            opt = new StringBuilder()
                    .append(" (").append(opt).append(").")
                    .toString();
        } else {
            // With neither count nor rate, the text ends in a bare period, as in 'Element
            // Substitution: * -> Fe.'
            opt = ".";
        }

        return new StringBuilder()
                .append("Element Substitution: ")
                .append(srcElem).append(" -> ").append(dstElem)
                .append(opt)
                .toString();
    }
}
