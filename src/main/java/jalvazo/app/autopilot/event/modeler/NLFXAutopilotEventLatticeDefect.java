/*
 * Scripts a lattice-defect edit for the autopilot. register installs a factory under FUNCTION_NAME
 * that turns parsed parameters into an event holding an element, a rate and an atom count.
 * initializeOperations queues three steps that must run in order. The start step opens the
 * project, the modeler and the crystal tab and starts the defect editor. The run step drives that
 * editor with the stored values, and the end step presses the viewer button. In semi-auto mode the
 * run step carries a manual-mode callback, and the end step succeeds without acting.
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
import jalvazo.app.project.editor.modeler.defect.NLFXDefectEditorController;
import jalvazo.app.project.editor.modeler.defect.NLFXDefectEditorDriver;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventLatticeDefect extends NLFXAutopilotEventModeler {

	private static final long PAUSING_TIME = 1000L;
	private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_defect";

	public static void register(NLFXAutopilotEventParser parser) {
		if (parser == null) {
			return;
		}

		// Needs at least two parameters, element and rate, so fewer than two yields no event
		// (null); the third, an atom count, is optional.
		parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
			if (params == null || params.length < 2) {
				return null;
			}

			String element = parser.parseString(params[0]);
			// Trimming keeps padding in the parsed text out of the element passed to the defect
			// driver; a null element stays null and later prints as '*'.
			element = element == null ? null : element.trim();

			Double rate = parser.parseDouble(params[1]);
			Integer numAtoms = null;
			if (params.length > 2) {
				numAtoms = parser.parseInteger(params[2]);
			}

			return new NLFXAutopilotEventLatticeDefect(element, rate, numAtoms);
		});
	}

	/**
	 * Parameters captured at parse time; any of them may be null, and the run step chooses among
	 * them.
	 */
	private String element;
	private Double rate;
	private Integer numAtoms;

	private NLFXAutopilotEventLatticeDefect(String element, Double rate, Integer numAtoms) {
		super();

		this.element = element;
		this.rate = rate;
		this.numAtoms = numAtoms;
	}

	@Override
	public void stopOperations() {
	}

	@Override
	public void initializeOperations(List<NLFXAutopilotOperation> operations) {
		if (operations == null) {
			return;
		}

		// Each step's boolean becomes the success flag of its NLFXAutopilotResult, and the first
		// two steps also pass PAUSING_TIME.
		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			return new NLFXAutopilotResult(this.startLatticeDefect(projectController), PAUSING_TIME);
		});

		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			// Only in semi-auto mode does the result carry a callback that forwards the manual
			// flag to changeToManualMode; otherwise the callback is null.
			return new NLFXAutopilotResult(this.runLatticeDefect(projectController), PAUSING_TIME,
					semiAuto ? (boolean manual) -> this.changeToManualMode(projectController, manual) : null);
		});

		operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
			// In semi-auto mode the step reports success without pressing the viewer button, which
			// leaves that to the user as the manual-mode message asks.
			return new NLFXAutopilotResult(semiAuto ? true : this.endLatticeDefect(projectController));
		});
	}

	private boolean startLatticeDefect(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (start)"
				+ " " + (this.element == null ? "*" : this.element)
				+ " " + this.strDouble(this.rate)
				+ " " + this.strInteger(this.numAtoms));

		// The two calls are chained with &&, so the modeler is shown only after the project was
		// shown; either failure ends the step with false.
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

		modelerDriver.showCrystalTab();
		return modelerDriver.startLatticeDefect();
	}

	private boolean runLatticeDefect(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

		if (!this.showProject(projectController)) {
			return false;
		}

		// The defect editor is looked up under the mode that follows MODELER, so this step fails
		// unless the project is already in that mode.
		if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
			return false;
		}

		NLFXDefectEditorDriver defectDriver = this.getDefectDriver(projectController);
		if (defectDriver == null) {
			return false;
		}

		// An atom count takes precedence over a rate, and with neither the driver gets only the
		// element; for example, rate 0.1 with count 4 calls the count overload with 4.
		if (this.numAtoms != null) {
			return defectDriver.runLatticeDefect(this.element, this.numAtoms.intValue());
		} else if (this.rate != null) {
			return defectDriver.runLatticeDefect(this.element, this.rate.doubleValue());
		} else {
			return defectDriver.runLatticeDefect(this.element);
		}
	}

	private boolean endLatticeDefect(NLFXProjectController projectController) {
		if (projectController == null) {
			return false;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

		if (!this.showProject(projectController)) {
			return false;
		}

		// Like the run step, this step requires the mode after MODELER before it presses the
		// viewer button.
		if (projectController.getAppMode() != AppMode.MODELER.getNext()) {
			return false;
		}

		return projectController.pushViewerButton();
	}

	/**
	 * The manual flag goes to both isolateProject and enhanceViewerButton, and the instructions
	 * appear only when the flag is true.
	 */
	private void changeToManualMode(NLFXProjectController projectController, boolean manual) {
		if (projectController == null) {
			return;
		}

		System.out.println("[Autopilot] " + FUNCTION_NAME + " (manual) " + manual);

		NLFXMainController mainController = projectController.getMainController();
		// Without a main controller the project is not isolated, but the viewer button is still
		// updated.
		if (mainController != null) {
			mainController.isolateProject(manual, projectController.getProject());
		}

		projectController.enhanceViewerButton(manual);

		if (manual) {
			this.showMessageForManualMode(
					"Edit the model of Lattice Defect." + System.lineSeparator()
							+ "Press the button '\u2190' at the left-bottom, after you finish the modeling.");
		}
	}

	private NLFXDefectEditorDriver getDefectDriver(NLFXProjectController projectController) {
		if (projectController == null) {
			return null;
		}

		AppMode appMode = AppMode.MODELER;
		appMode = appMode.getNext();

		// getNext may return null, which yields no driver; an editor of any type other than
		// NLFXDefectEditorController also yields null.
		NLFXAppController appController = appMode == null ? null : projectController.getEditorController(appMode);
		if (appController == null || !(appController instanceof NLFXDefectEditorController)) {
			return null;
		}

		return ((NLFXDefectEditorController) appController).getDriver();
	}

	/**
	 * Null values are logged as 'NULL' rather than being passed to the formatter.
	 */
	private String strDouble(Double x) {
		if (x == null) {
			return "NULL";
		} else {
			return SmartFromatter.formatDouble(x);
		}
	}

	private String strInteger(Integer i) {
		if (i == null) {
			return "NULL";
		} else {
			return i.toString();
		}
	}

	@Override
	public String toString() {
		String element = null;
		// Both a null and an empty element read as '*'.
		if (this.element == null || this.element.isEmpty()) {
			element = "*";
		} else {
			element = this.element;
		}

		String opt = null;
		if (this.numAtoms != null) {
			opt = "#" + this.numAtoms.toString();
		} else if (this.rate != null) {
			// The rate is shown as a percentage. For example, 0.05 becomes 5.0 and then '5.0%'
			// through the one-decimal format, so element Si reads 'Lattice Defect: Si -> Void
			// (5.0%).'. Values under 1% go through SmartFromatter instead, and a count of 4 shows
			// as '(#4)'.
			double rate = this.rate * 100.0;
			if (rate >= 1.0) {
				opt = String.format("%.1f%%", rate);
			} else {
				opt = SmartFromatter.formatDouble(rate) + "%";
			}
		}

		// With neither a count nor a rate, the text ends with a bare period.
		if (opt != null) {
			opt = " (" + opt + ").";
		} else {
			opt = ".";
		}

		return "Lattice Defect: " + element + " -> Void" + opt;
	}
}
