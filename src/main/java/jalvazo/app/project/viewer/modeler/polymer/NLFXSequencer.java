/*
 * Wraps the sequencer layout and passes each call straight to its controller, which does the work
 * on the polymer modeler. The controller is built with the project controller, the modeler and the
 * design that colours the list of monomers.
 */
package jalvazo.app.project.viewer.modeler.polymer;

import jalvazo.app.NLFXAppComponent;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.atoms.design.Design;

import java.io.IOException;

/**
 * The sequencer of the polymer viewer (NLFXSequencer.fxml): the sequence of monomers, the number
 * of repeats, and the build of the chain into the polymer modeler's cell.
 */
public class NLFXSequencer extends NLFXAppComponent<NLFXSequencerController> {

    /**
     * The controller is created before the layout is loaded, and it throws
     * IllegalArgumentException when modeler is null.
     */
    public NLFXSequencer(NLFXProjectController projectController, PolymerModeler modeler, Design design) throws IOException {
        super("NLFXSequencer.fxml", new NLFXSequencerController(projectController, modeler, design));
    }

    /**
     * @return true when the current model is a molecule that can be the monomer
     */
    public boolean canBeSelfMonomer() {
        return this.controller.canBeSelfMonomer();
    }

    /**
     * Shows the modeler's sequence again, with the default number of repeats.
     * @param monomerMode true: the current model can be the monomer
     */
    public void initialize(boolean monomerMode) {
        this.controller.initialize(monomerMode);
    }

    /**
     * Appends the current model to the sequence of monomers.
     */
    public void beSelfMonomer() {
        this.controller.beSelfMonomer();
    }

    /**
     * The next step: the monomer when there is none, else the build of the chain.
     */
    public void nextOperation() {
        this.controller.nextOperation();
    }
}
