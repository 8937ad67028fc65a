/*
 * Parses a lattice vectors argument and an optional atoms flag, and when the autopilot runs the
 * event, sends the lattice to the modeler driver. register puts a factory on the parser that
 * builds a 3x3 matrix of Double, where a null entry means the input did not give that element; it
 * creates no event when every entry is null. initializeOperations queues two steps in order: the
 * set step calls runLatticeVectors and asks for a pause, and the end step recenters the cell in
 * the atoms viewer. When no atoms flag was given, the set step derives it from the cell's
 * "molecule" property.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class
NLFXAutopilotEventLatticeVectors extends NLFXAutopilotEventModeler {

    private static final long PAUSING_TIME = 300;

    private static final String FUNCTION_NAME = "nanolabo_modeler_lattice_vectors";

    /**
     * Entries left null by the factory are passed to runLatticeVectors unchanged; they print as
     * "NULL" in the log and "*" in toString.
     */
    private Double[][] lattice;

    /**
     * Null means no flag was given, and setLatticeVectors then decides from the cell at run time.
     */
    private Boolean atoms;

    public static void
    register(NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, (String[] params) -> {
            if (params == null || params.length < 1) {
                return null;
            }

            // No event for a missing or empty list.
            Double[][] latticeList = parser.parseDoubleList2(params[0]);
            if (latticeList == null || latticeList.length < 1) {
                return null;
            }

            // All nine entries start null, so only elements the input fills, or the branches below
            // zero out, are set.
            Double[][] lattice = { new Double[3], new Double[3], new Double[3] };

            // Example: a single 5.0 gives the cubic lattice diag(5, 5, 5) with all off-diagonal
            // entries set to 0.0.
            if (latticeList.length == 1 && latticeList[0] != null && latticeList[0].length == 1) {
                // a single value gives a cubic lattice
                lattice[0][0] = latticeList[0][0];
                lattice[0][1] = 0.0;
                lattice[0][2] = 0.0;
                lattice[1][0] = 0.0;
                lattice[1][1] = latticeList[0][0];
                lattice[1][2] = 0.0;
                lattice[2][0] = 0.0;
                lattice[2][1] = 0.0;
                lattice[2][2] = latticeList[0][0];
            } else {
                for (int i = 0; i < 3; i++) {
                    if (latticeList.length == 1) {
                        // a single row gives the diagonal elements
                        if (latticeList[0] != null && latticeList[0].length > i) {
                            lattice[0][i] = 0.0;
                            lattice[1][i] = 0.0;
                            lattice[2][i] = 0.0;
                            lattice[i][i] = latticeList[0][i];
                        }
                    } else {
                        if (latticeList.length > i && latticeList[i] != null && latticeList[i].length > 0) {
                            // A one-value row becomes a vector along axis i, e.g. row 1 holding 6
                            // becomes (0, 6, 0); a missing, null or empty row leaves that lattice
                            // row entirely null.
                            if (latticeList[i].length == 1) {
                                lattice[i][0] = 0.0;
                                lattice[i][1] = 0.0;
                                lattice[i][2] = 0.0;
                                lattice[i][i] = latticeList[i][0];
                            } else {
                                // Longer rows are copied entry by entry, nulls included, and
                                // entries past the row's length stay null.
                                if (latticeList[i].length > 0) {
                                    lattice[i][0] = latticeList[i][0];
                                }

                                if (latticeList[i].length > 1) {
                                    lattice[i][1] = latticeList[i][1];
                                }

                                if (latticeList[i].length > 2) {
                                    lattice[i][2] = latticeList[i][2];
                                }
                            }
                        }
                    }
                }
            }

            boolean hasElement = false;
            // The outer loop stops as soon as the inner loop finds a non-null entry.
            for (int i = 0; i < 3 && !hasElement; i++) {
                for (int j = 0; j < 3; j++) {
                    if (lattice[i][j] != null) {
                        hasElement = true;
                        break;
                    }
                }
            }
            if (!hasElement) {
                return null;
            }

            // Whatever parseBoolean returns is kept, so a null result also defers the choice to
            // setLatticeVectors.
            Boolean atoms = null;
            if (params.length > 1) {
                atoms = parser.parseBoolean(params[1]);
            }

            return new NLFXAutopilotEventLatticeVectors(lattice, atoms);
        });
    }

    private
    NLFXAutopilotEventLatticeVectors(Double[][] lattice, Boolean atoms) {
        super();

        this.lattice = lattice;
        this.atoms = atoms;
    }

    @Override
    public void
    stopOperations() {
    }

    @Override
    public void
    initializeOperations(List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.setLatticeVectors(projectController), PAUSING_TIME);
        });

        operations.add((NLFXProjectController projectController, boolean semiAuto) -> {
            return new NLFXAutopilotResult(this.endLatticeVectors(projectController));
        });
    }

    private boolean
    setLatticeVectors(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        // Missing elements and a missing atoms flag are printed as "NULL".
        System.out.println("[Autopilot] " + FUNCTION_NAME + " (set)"
                + " " + this.strLattice(0, 0) + " " + this.strLattice(0, 1) + " " + this.strLattice(0, 2)
                + " " + this.strLattice(1, 0) + " " + this.strLattice(1, 1) + " " + this.strLattice(1, 2)
                + " " + this.strLattice(2, 0) + " " + this.strLattice(2, 1) + " " + this.strLattice(2, 2)
                + " " + (this.atoms == null ? "NULL" : this.atoms));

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

        modelerDriver.showLatticeTab();

        // by default, atoms are moved with the lattice unless the cell is a molecule
        Boolean atoms = this.atoms;
        // Example: a cell without the "molecule" property, or with it false, gives atoms = true;
        // only a true property gives false.
        if (atoms == null) {
            boolean molecule = false;

            Cell cell = modelerDriver.getCell();
            if (cell != null && cell.hasProperty("molecule")) {
                molecule = cell.booleanProperty("molecule");
            }

            atoms = molecule ? false : true;
        }

        // Sends this.lattice with its null entries, so the driver decides what an unspecified
        // element means.
        return modelerDriver.runLatticeVectors(this.lattice, atoms);
    }

    private boolean
    endLatticeVectors(NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (end)");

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

        AtomsViewer atomsViewer = modelerDriver.getAtomsViewer();
        if (atomsViewer != null) {
            atomsViewer.setCellToCenter();
            return true;
        }

        return false;
    }

    private String
    strLattice(int i, int j) {
        // Covers both a null matrix and null elements, so the log line cannot throw.
        if (this.lattice == null || i >= this.lattice.length || j >= this.lattice[i].length || this.lattice[i][j] == null) {
            return "NULL";
        }

        return SmartFromatter.formatDouble(this.lattice[i][j]);
    }

    @Override
    public String
    toString() {
        String str1 = "[" + this.toString(this.lattice[0][0]) + ", " + this.toString(this.lattice[0][1]) + ", " + this.toString(this.lattice[0][2]) + "]";
        String str2 = "[" + this.toString(this.lattice[1][0]) + ", " + this.toString(this.lattice[1][1]) + ", " + this.toString(this.lattice[1][2]) + "]";
        String str3 = "[" + this.toString(this.lattice[2][0]) + ", " + this.toString(this.lattice[2][1]) + ", " + this.toString(this.lattice[2][2]) + "]";
        return "Lattice Vector: [" + str1 + ", " + str2 + ", " + str3 + "].";
    }

    private String
    toString(Double x) {
        if (x == null) {
            // Unspecified elements appear as "*" here, unlike the "NULL" used by strLattice for
            // the log.
            return "*";
        } else {
            return SmartFromatter.formatDouble(x.doubleValue());
        }
    }
}
