/*
 * Shows a calculator explorer over the project's total pane and reacts to the mode buttons pressed
 * in it. The viewer's design is read once, before any button is pressed, so a later mode change
 * can pass that same design back to the viewer. The Advance/PHASE button boots the external
 * program, waits briefly, then minimizes the window; a close callback un-minimizes it. A mode
 * change recenters the cell, reapplies the design, adjusts fixed-atom flags for NNMetropolis, and
 * refreshes the project in the main explorer.
 */
package jalvazo.app.project.viewer.changecalc;

import jalvazo.advancephase.AdvancePHASE;
import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

import javafx.scene.Node;
import javafx.scene.control.Alert;

public final class ChangeCalculatorAction {

    /**
     * Timeout in milliseconds for the wait after a successful boot, before the window is
     * minimized.
     */
    private static final long ADVANCE_PHASE_SLEEP_TIME = 400;

    private Project project;
    private NLFXProjectController projectController;

    public ChangeCalculatorAction(Project project, NLFXProjectController projectController) {
        super();

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        this.project = project;
        this.projectController = projectController;
    }

    public NLFXProjectController getProjectController() {
        return this.projectController;
    }

    public void changeCalculator() {
        NLFXCalculatorExplorer explorer = new NLFXCalculatorExplorer(this.project);

        // If the explorer has no node, the pane is not covered, but recoverTotalPane is still
        // called when a button is handled.
        Node explorerNode = explorer.getNode();
        if (explorerNode != null) {
            this.projectController.coverTotalPane(explorerNode);
        }

        AtomsViewerInterface atomsViewerIf = this.projectController.getAtomsViewer();
        // Captured here, outside the handler, so every later mode change reapplies the design from
        // before the explorer opened.
        Design design = (atomsViewerIf != null && atomsViewerIf instanceof AtomsViewer)
            ? ((AtomsViewer) atomsViewerIf).getDesign()
            : null;

        explorer.setOnModeButtonPressed((buttonType) -> {
            // A null button returns early and skips recoverTotalPane, so the pane stays covered.
            if (buttonType == null) {
                return;
            }

            // CLOSE skips both branches and only reaches recoverTotalPane.
            if (!buttonType.isCLOSE()) {
                if (buttonType.isAdvancePhase()) {
                    AdvancePHASE advancePHASE = new AdvancePHASE(this.project);
                    // Registered before boot, so closing the process restores the window from its
                    // minimized state.
                    advancePHASE.setOnClosed((proc) -> this.projectController.setMinimized(false));

                    boolean status = advancePHASE.boot();
                    if (status) {
                        // give the external program a moment to start before minimizing
                        synchronized (this) {
                            // Nothing in this class calls notify, so this lasts the full timeout
                            // unless interrupted; an interruption is printed and minimizing still
                            // happens.
                            try {
                                this.wait(ADVANCE_PHASE_SLEEP_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        this.projectController.setMinimized(true);
                    } else {
                        // Reached when boot returns false; the window stays as it is and the error
                        // alert is shown.
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        NLFXMain.initializeStyleSheets(alert);
                        NLFXMain.initializeDialogOwner(alert);

                        alert.setHeaderText("This machine does not have Advance/PHASE.");

                        alert.show();
                    }
                } else if (buttonType.isModeChanged()) {
                    AtomsViewerInterface modeViewerIf = this.projectController.getAtomsViewer();
                    if (modeViewerIf != null && modeViewerIf instanceof AtomsViewer) {
                        AtomsViewer atomsViewer = (AtomsViewer) modeViewerIf;

                        atomsViewer.setCellToCenter();

                        // Null when the viewer was not an AtomsViewer at the time changeCalculator
                        // ran.
                        if (design != null) {
                            atomsViewer.setDesign(design);
                        }

                        if (buttonType.getMode() == ProjectMode.NNMetropolis) {
                            Cell cell = atomsViewer.getCell();
                            if (cell != null) {
                                this.modifyCellForNNMetropolis(cell);
                            }
                        }
                    }

                    // Runs for every mode change, even when the current viewer is not an
                    // AtomsViewer.
                    NLFXMainController mainController = this.projectController.getMainController();
                    if (mainController != null) {
                        mainController.refreshProjectOnExplorer(this.project);
                    }
                }
            }

            this.projectController.recoverTotalPane();
        });
    }

    // an atom fixed along any axis becomes fixed along all axes
    private void modifyCellForNNMetropolis(Cell cell) {
        if (cell == null) {
            return;
        }

        Atom[] atoms = cell.listAtoms(true);
        if (atoms == null || atoms.length < 1) {
            return;
        }

        for (Atom atom : atoms) {
            if (atom == null) {
                continue;
            }

            boolean xFixed = atom.booleanProperty("fixedX");
            boolean yFixed = atom.booleanProperty("fixedY");
            boolean zFixed = atom.booleanProperty("fixedZ");

            // Example: fixedX true, fixedY false, fixedZ false gives true, so all three flags
            // become true; an atom with no axis fixed keeps all three false.
            boolean fixed = xFixed || yFixed || zFixed;

            atom.setProperty("fixedX", fixed);
            atom.setProperty("fixedY", fixed);
            atom.setProperty("fixedZ", fixed);
        }
    }
}
