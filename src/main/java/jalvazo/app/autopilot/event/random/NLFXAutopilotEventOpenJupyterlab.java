/*
 * Sends the atoms of the current project's viewer to a Jupyter service and reports whether the
 * upload worked. The factory stores a trimmed service-type string, which getJupyterMode turns into
 * a JupyterMode. A recognized type sets that mode on AtomsToJupyter before uploadToJupyter runs,
 * while a missing or unknown type leaves the uploader's own mode in place. toString uses the same
 * mapping to name the target.
 */
package jalvazo.app.autopilot.event.random;

import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.atoms.writer.AtomsToJupyter;
import jalvazo.com.jupyter.JupyterMode;

import java.util.List;

public final class NLFXAutopilotEventOpenJupyterlab extends NLFXAutopilotEvent {

    private static final String FUNCTION_NAME = "nanolabo_open_jupyterlab";

    public static void register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            if (params == null || params.length < 1) {
                return null;
            }

            String jupyterType = parser.parseString(params[0]);
            jupyterType = jupyterType == null ? null : jupyterType.trim();

            // Any string is kept, including null or empty; an unrecognized value simply maps to no
            // mode later.
            return new NLFXAutopilotEventOpenJupyterlab(jupyterType);
        });
    }

    private String jupyterType;

    private NLFXAutopilotEventOpenJupyterlab(String jupyterType) {
        super();
        this.jupyterType = jupyterType;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((projectController, semiAuto) -> {
            return new NLFXAutopilotResult(this.performOperation(projectController));
        });
    }

    private boolean performOperation(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println(new StringBuilder("[Autopilot] " + FUNCTION_NAME)
                .append(" ").append(this.jupyterType == null ? "NULL" : this.jupyterType)
                .toString());

        if (!this.showProject(projectController)) {
            return false;
        }

        AtomsViewer atomsViewer = null;

        // Only a viewer of the concrete AtomsViewer class can be sent, and any other
        // implementation fails the step.
        AtomsViewerInterface atomsViewerInterface = projectController.getAtomsViewer();
        if (atomsViewerInterface != null && atomsViewerInterface instanceof AtomsViewer) {
            atomsViewer = (AtomsViewer) atomsViewerInterface;
        }

        if (atomsViewer == null) {
            return false;
        }

        AtomsToJupyter atomsToJupyter = new AtomsToJupyter(atomsViewer);

        JupyterMode jupyterMode = this.getJupyterMode();
        // A null mode means the setter is skipped, so the uploader runs in whatever mode it
        // already has.
        if (jupyterMode != null) {
            atomsToJupyter.setJupyterMode(jupyterMode);
        }

        // The step's success is taken directly from the upload's boolean result.
        return atomsToJupyter.uploadToJupyter();
    }

    /**
     * Matching ignores case, and because the factory trims the text, " Matlantis " maps to
     * MATLANTIS. "On-Premise", "on_premise" and "ON PREMISE" all map to DEFAULT, and anything
     * else, such as "onpremise", gives null.
     */
    private JupyterMode getJupyterMode() {
        if (this.jupyterType == null || this.jupyterType.isEmpty()) {
            return null;
        }

        if ("matlantis".equalsIgnoreCase(this.jupyterType)) {
            return JupyterMode.MATLANTIS;

        } else if ("on-premise".equalsIgnoreCase(this.jupyterType)) {
            return JupyterMode.DEFAULT;

        } else if ("on_premise".equalsIgnoreCase(this.jupyterType)) {
            return JupyterMode.DEFAULT;

        } else if ("on premise".equalsIgnoreCase(this.jupyterType)) {
            return JupyterMode.DEFAULT;
        }

        return null;
    }

    public String toString() {
        JupyterMode jupyterMode = this.getJupyterMode();
        // Only MATLANTIS gives the "Matlantis" label, so DEFAULT, unknown and missing types are
        // all shown as "Jupyter Lab".
        String name = jupyterMode == JupyterMode.MATLANTIS ? "Matlantis" : "Jupyter Lab";
        return new StringBuilder("Send Atomic Configuration to ").append(name).append(".").toString();
    }
}
