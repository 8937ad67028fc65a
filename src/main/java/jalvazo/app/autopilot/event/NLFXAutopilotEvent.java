/*
 * Base type for Autopilot events. It holds a reference to the owning batch, which the batch
 * factory sets just before offering the event. It also holds a list of operations that the
 * subclass hook fills during construction and getOperations hands out as an array. Helpers bring
 * the project's tab forward and show a non-blocking information alert.
 */
package jalvazo.app.autopilot.event;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.NLFXAutopilotBatch;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;

/*
 * Module of an event in Autopilot.
 */
public abstract class NLFXAutopilotEvent {
    /**
     * Null until the batch factory sets it, just before it offers the event to the batch.
     */
    protected NLFXAutopilotBatch batch = null;

    protected List<NLFXAutopilotOperation> operations = new ArrayList<>();

    protected NLFXAutopilotEvent() {
        // Runs during base construction, before subclass field initializers, so overrides cannot
        // rely on their own fields being set yet.
        this.initializeOperations(this.operations);
    }

    public final void setBatch(NLFXAutopilotBatch batch) {
        this.batch = batch;
    }

    public abstract void stopOperations();

    public abstract void initializeOperations(List<NLFXAutopilotOperation> operations);

    /**
     * Returns null rather than an empty array when no operations were added; otherwise it returns
     * a new array built from the list.
     */
    public final NLFXAutopilotOperation[] getOperations() {
        if (this.operations.isEmpty()) {
            return null;
        }

        return this.operations.toArray(new NLFXAutopilotOperation[this.operations.size()]);
    }

    /**
     * Returns true only when the controller, its main controller, its project and the result of
     * the main controller's showProject are all non-null.
     */
    protected final boolean showProject(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }
        NLFXMainController mainController = projectController.getMainController();
        if (mainController == null) {
            return false;
        }
        Project project = projectController.getProject();
        project = project == null ? null : mainController.showProject(project, false);
        if (project != null) {
            return true;
        } else {
            return false;
        }
    }

    protected final void showMessageForManualMode(String message) {
        message = message == null ? null : message.trim();
        if (message == null || message.isEmpty()) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        NLFXMain.initializeStyleSheets(alert);
        NLFXMain.initializeDialogOwner(alert);

        alert.setHeaderText(message);

        alert.setContentText("Pausing Autopilot and switching to manual mode.");
        // show() does not block, so the caller goes on while the alert is still open.
        alert.show();
    }

    @Override
    public int hashCode() {
        // The constant hash agrees with equals, which compares identity only, so every event gets
        // the same hash value.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public abstract String toString();
}
