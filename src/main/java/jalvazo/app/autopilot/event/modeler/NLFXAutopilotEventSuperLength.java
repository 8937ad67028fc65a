/*
 * Registers an event that takes target lengths along a, b and c and, when it runs, turns them into
 * super cell repeat counts from the current cell's lengths. The parameters come either as three
 * values or as one list, and a list shorter than three uses its first value for all three axes.
 * The single operation shows the project and the modeler, reads the cell through the modeler
 * driver, and rounds target/length for each axis. It then runs the super cell on the cell tab,
 * unless every count is 1.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.atoms.model.Cell;
import jalvazo.com.str.SmartFromatter;

import java.util.List;

public final class NLFXAutopilotEventSuperLength extends NLFXAutopilotEventModeler {

    /**
     * Cell lengths or targets at or below this value give a count of 1; the same value is also
     * added after rounding.
     */
    private static final double LATTICE_THR = 0.1;

    private static final String FUNCTION_NAME = "nanolabo_modeler_super_length";

    /**
     * Target length along a; null leaves that axis at a count of 1, as do rb and rc below.
     */
    private Double ra;

    private Double rb;

    private Double rc;

    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            NLFXAutopilotEventSuperLength autopilotEvent = null;

            if (params != null && params.length >= 1) {
                Double ra = null;
                Double rb = null;
                Double rc = null;

                // With three or more parameters, each is parsed on its own; an unparseable one
                // stays null and so leaves its axis unchanged.
                if (params.length >= 3) {
                    ra = parser.parseDouble(params[0]);
                    rb = parser.parseDouble(params[1]);
                    rc = parser.parseDouble(params[2]);

                } else {
                    Double[] lattice = parser.parseDoubleList(params[0]);
                    // An unparseable list gives no event. An empty list leaves all three targets
                    // null, and the check below then rejects it.
                    if (lattice == null) {
                        return null;
                    } else if (lattice.length >= 3) {
                        ra = lattice[0];
                        rb = lattice[1];
                        rc = lattice[2];

                    } else if (lattice.length > 0) {
                        ra = lattice[0];
                        rb = lattice[0];
                        rc = lattice[0];
                    }
                }

                // At least one target must be present; a mix of values and nulls is accepted.
                if (ra == null && rb == null && rc == null) {
                    return null;
                }

                autopilotEvent = new NLFXAutopilotEventSuperLength(ra, rb, rc);
            }

            return autopilotEvent;
        });
    }

    private NLFXAutopilotEventSuperLength(final Double ra, final Double rb, final Double rc) {
        super();

        this.ra = ra;
        this.rb = rb;
        this.rc = rc;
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

    private boolean performOperation(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " "
                + this.strLattice(this.ra) + " "
                + this.strLattice(this.rb) + " "
                + this.strLattice(this.rc));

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

        // Lengths are read at run time, so earlier events in the same script can change the
        // result.
        Cell cell = modelerDriver.getCell();
        if (cell == null) {
            return false;
        }

        double a = cell.getA();
        double b = cell.getB();
        double c = cell.getC();

        int na = this.evaluateSuperCellSize(a, this.ra);
        int nb = this.evaluateSuperCellSize(b, this.rb);
        int nc = this.evaluateSuperCellSize(c, this.rc);
        // If every count is 1 there is nothing to build, and the step reports success without
        // touching the cell tab.
        if (na == 1 && nb == 1 && nc == 1) {
            return true;
        }

        modelerDriver.showCellTab();
        return modelerDriver.runSuperCell(na, nb, nc);
    }

    /**
     * Returns 1 for a tiny cell length or a missing or tiny target. Otherwise it rounds the ratio,
     * for example a=5.4 with target 12 gives 12/5.4≈2.22, rint 2, plus 0.1, truncated to 2.
     */
    private int evaluateSuperCellSize(final double r0, final Double r1) {
        if (r0 <= LATTICE_THR) {
            return 1;
        }

        if (r1 == null || r1 <= LATTICE_THR) {
            return 1;
        }

        // Math.rint rounds halves to even, so a ratio of exactly 2.5 gives 2 and 3.5 gives 4.
        int n = (int) (Math.rint(r1 / r0) + LATTICE_THR);
        // A target much shorter than the cell, for example 1 against 5, rounds to 0 and is raised
        // to 1 here.
        n = Math.max(n, 1);
        return n;
    }

    /**
     * Null prints as "NULL" in the log, while toString prints "*" for the same case.
     */
    private String strLattice(final Double x) {
        if (x != null) {
            return SmartFromatter.formatDouble(x.doubleValue());
        } else {
            return "NULL";
        }
    }

    @Override
    public String toString() {
        return "Super Cell: "
                + this.toString(this.ra) + " x "
                + this.toString(this.rb) + " x "
                + this.toString(this.rc) + ".";
    }

    private String toString(final Double x) {
        return x == null ? "*" : SmartFromatter.formatDouble(x.doubleValue());
    }
}
