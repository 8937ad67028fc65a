/*
 * Parses an autopilot call that sets per-axis fixed flags on the cell's atoms, either on all of
 * them or on those whose name matches one element, and applies it as a single operation. The
 * factory turns a boolean list into x, y and z flags. The operation brings up the project and
 * modeler, stores the cell through the viewer, and writes the 'fixedX', 'fixedY' and 'fixedZ'
 * properties on each matching atom. When nothing was written, it restores the stored cell.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;

import java.util.List;

public final class NLFXAutopilotEventFixAtoms extends NLFXAutopilotEventModeler {

    private static final String FUNCTION_NAME = "nanolabo_modeler_fix_atoms";

    public static void register(NLFXAutopilotEventParser eventParser) {
        if (eventParser == null) {
            return;
        }

        eventParser.putEventFactory(FUNCTION_NAME, (String[] parameters) -> {
            if (parameters == null || parameters.length < 2) {
                return null;
            }

            String element = eventParser.parseString(parameters[0]);
            // A null element, or one that is empty after trimming, means every atom is a target.
            element = element == null ? null : element.trim();

            Boolean[] fixedFlags = eventParser.parseBooleanList(parameters[1]);
            if (fixedFlags == null) {
                return null;
            }

            Boolean xFixed = null;
            Boolean yFixed = null;
            Boolean zFixed = null;

            // Three or more flags map to x, y and z in order, and extras are ignored. One or two
            // flags apply the first to all axes, so [true, false] fixes x, y and z alike.
            if (fixedFlags.length >= 3) {
                xFixed = fixedFlags[0];
                yFixed = fixedFlags[1];
                zFixed = fixedFlags[2];

            } else if (fixedFlags.length >= 1) {
                xFixed = fixedFlags[0];
                yFixed = fixedFlags[0];
                zFixed = fixedFlags[0];
            }

            // A null flag leaves that axis untouched. The call is rejected only when all three are
            // null, as happens with an empty list.
            if (xFixed == null && yFixed == null && zFixed == null) {
                return null;
            }

            return new NLFXAutopilotEventFixAtoms(element, xFixed, yFixed, zFixed);
        });
    }

    private String element;
    private Boolean xFixed;
    private Boolean yFixed;
    private Boolean zFixed;

    private NLFXAutopilotEventFixAtoms(String element, Boolean xFixed, Boolean yFixed, Boolean zFixed) {
        this.element = element;
        this.xFixed = xFixed;
        this.yFixed = yFixed;
        this.zFixed = zFixed;
    }

    @Override
    public void stopOperations() {
    }

    @Override
    public void initializeOperations(List<NLFXAutopilotOperation> autopilotOperations) {
        if (autopilotOperations == null) {
            return;
        }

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
                .append(" ").append(this.element == null ? "NULL" : this.element)
                .append(" ").append(this.xFixed == null ? "NULL" : this.xFixed)
                .append(" ").append(this.yFixed == null ? "NULL" : this.yFixed)
                .append(" ").append(this.zFixed == null ? "NULL" : this.zFixed)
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

        AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
        if (atomsViewer == null) {
            return false;
        }

        Cell cell = modelerDriver.getCell();
        if (cell == null) {
            return false;
        }

        Atom[] atoms = cell.listAtoms(true);
        // With no atoms there is nothing to change, so the step succeeds without storing the cell.
        if (atoms == null || atoms.length <= 0) {
            return true;
        }

        // Becomes true only when some atom passed the filter and at least one flag is non-null.
        boolean propertySet = false;

        // restoreCell below is called when no property was set, for example when no atom matched
        // the element.
        atomsViewer.storeCell();

        for (Atom atom : atoms) {
            if (atom == null) {
                continue;
            }

            if (this.element != null && !this.element.isEmpty()) {
                String name = atom.getName();
                name = name == null ? null : name.trim();

                // Atom names are trimmed and compared exactly with the element. Unnamed atoms
                // never match a filter, and 'fe' does not match 'Fe'.
                if (name == null || name.isEmpty()) {
                    continue;
                }

                if (!name.equals(this.element)) {
                    continue;
                }
            }

            // Each non-null flag is written on its own, so false is stored as a property value too
            // rather than skipped.
            if (this.xFixed != null) {
                propertySet = true;
                atom.setProperty("fixedX", this.xFixed);
            }

            if (this.yFixed != null) {
                propertySet = true;
                atom.setProperty("fixedY", this.yFixed);
            }

            if (this.zFixed != null) {
                propertySet = true;
                atom.setProperty("fixedZ", this.zFixed);
            }
        }

        if (!propertySet) {
            atomsViewer.restoreCell();
        }

        // Success is reported even when no atom matched and the cell was restored.
        return true;
    }

    @Override
    public String toString() {
        boolean fixed = false;
        // The label reads 'Fix' when any flag is true and 'Mobilize' otherwise. For example,
        // (false, null, true) gives 'Fix' and (false, false, false) gives 'Mobilize'.
        if (this.xFixed != null && this.xFixed.booleanValue()) {
            fixed = true;
        }
        if (this.yFixed != null && this.yFixed.booleanValue()) {
            fixed = true;
        }
        if (this.zFixed != null && this.zFixed.booleanValue()) {
            fixed = true;
        }

        String str = fixed ? "Fix " : "Mobilize ";
        // With an element the text is, for example, 'Fix Element of Si.'; without one it is 'Fix
        // All Atoms.'
        if (this.element != null && !this.element.isEmpty()) {
            return new StringBuilder()
                    .append(str).append("Element of ").append(this.element).append(".")
                    .toString();
        } else {
            return new StringBuilder()
                    .append(str).append("All Atoms.")
                    .toString();
        }
    }
}
