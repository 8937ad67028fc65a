/*
 * Result explorer for SLHMC projects titled "SLHMC results"; no result buttons are added to it.
 */
package jalvazo.app.project.viewer.result.slhmc;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultExplorer;
import jalvazo.project.slhmc.HMCProject;

/**
 * The results of an SLHMC project. It has no result viewers: its files are in the file tree.
 */
public class HMCFXResultExplorer extends NLFXResultExplorer {

    public HMCFXResultExplorer(NLFXProjectController projectController, HMCProject project) {
        super("SLHMC results");
    }
}
