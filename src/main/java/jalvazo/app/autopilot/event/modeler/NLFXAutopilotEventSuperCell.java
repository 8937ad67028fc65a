/*
 * Registers an autopilot event under FUNCTION_NAME whose parameters become either three repeat
 * counts or a 3x3 integer lattice; when the request matches Matrix3D.iunit() (or counts 1 x 1 x
 * 1), the factory returns no event. Each event adds two operations in a fixed order. With counts,
 * the first runs the super cell on the cell tab and the second only reports success. With a
 * lattice, the first sets the super lattice on the lattice tab and returns a pause, and the second
 * runs it. Whether the lattice field is null is the only thing that picks the path.
 */
package jalvazo.app.autopilot.event.modeler;

import jalvazo.app.autopilot.event.NLFXAutopilotEventParser;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.modeler.NLFXModelerEditorDriver;
import jalvazo.com.math.Matrix3D;

import java.util.List;

public final class NLFXAutopilotEventSuperCell extends NLFXAutopilotEventModeler {

    /**
     * Pause returned with the result after the lattice is set; the count path returns zero
     * instead.
     */
    private static final long PAUSING_TIME = 200;

    /**
     * Key under which the factory is registered with the parser, also used as the prefix of every
     * console log line.
     */
    private static final String FUNCTION_NAME = "nanolabo_modeler_super_cell";

    // if three parameters are given, set 'na', 'nb', 'nc'
    private int na;
    private int nb;
    private int nc;

    // if a single list parameter is given, set 'lattice'
    private int[][] lattice;

    /**
     * Does nothing for a null parser; the factory it installs returns null when there are no
     * parameters or when the request would leave the cell as it is.
     */
    public static void register(final NLFXAutopilotEventParser parser) {
        if (parser == null) {
            return;
        }

        parser.putEventFactory(FUNCTION_NAME, params -> {
            NLFXAutopilotEventSuperCell autopilotEvent = null;

            // Zero parameters, or a null array, give no event.
            if (params != null && params.length >= 1) {
                // Three or more parameters are read as na, nb, nc and any extras are ignored; an
                // unparseable value counts as 1, so "2, x, 3" becomes 2 x 1 x 3.
                if (params.length >= 3) {
                    Integer na = parser.parseInteger(params[0]);
                    if (na == null) {
                        na = 1;
                    }

                    Integer nb = parser.parseInteger(params[1]);
                    if (nb == null) {
                        nb = 1;
                    }

                    Integer nc = parser.parseInteger(params[2]);
                    if (nc == null) {
                        nc = 1;
                    }

                    // A 1 x 1 x 1 request would change nothing, so no event is built for it.
                    if (na == 1 && nb == 1 && nc == 1) {
                        autopilotEvent = null;
                    } else {
                        autopilotEvent = new NLFXAutopilotEventSuperCell(na, nb, nc);
                    }

                } else {
                    // Entries the list does not supply keep the values of Matrix3D.iunit(); only
                    // entries that are given overwrite them.
                    int[][] lattice = Matrix3D.iunit();
                    // A single parameter is read as a nested list of integers, where each inner
                    // list is one row.
                    Integer[][] latticeList = parser.parseIntegerList2(params[0]);

                    if (latticeList != null && latticeList.length > 0) {
                        // A single inner list with one entry is a scalar placed on all three
                        // diagonal entries, so [[3]] gives 3, 3, 3; a null scalar falls back to 2
                        // on the diagonal.
                        if (latticeList.length == 1 && latticeList[0] != null && latticeList[0].length == 1) {
                            if (latticeList[0][0] != null) {
                                lattice[0][0] = latticeList[0][0];
                                lattice[1][1] = latticeList[0][0];
                                lattice[2][2] = latticeList[0][0];
                            } else {
                                lattice[0][0] = 2;
                                lattice[1][1] = 2;
                                lattice[2][2] = 2;
                            }

                        } else {
                            // One inner list fills the diagonal in order, so [[2,3]] sets [0][0]=2
                            // and [1][1]=3 and leaves [2][2]. With several inner lists, row i with
                            // one entry sets only lattice[i][i], and a longer row is copied into
                            // row i; missing, null or empty rows keep their starting values.
                            for (int i = 0; i < 3; i++) {
                                if (latticeList.length == 1) {
                                    if (latticeList[0] != null && latticeList[0].length > i && latticeList[0][i] != null) {
                                        lattice[i][i] = latticeList[0][i];
                                    }
                                } else {
                                    if (latticeList.length > i && latticeList[i] != null && latticeList[i].length > 0) {
                                        if (latticeList[i].length == 1) {
                                            if (latticeList[i][0] != null) {
                                                lattice[i][i] = latticeList[i][0];
                                            }
                                        } else {
                                            NLFXAutopilotEventSuperCell.copyVector(lattice[i], latticeList[i]);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A lattice that still equals iunit() after filling gives no event, just like
                    // the 1 x 1 x 1 case.
                    if (Matrix3D.equals(lattice, Matrix3D.iunit())) {
                        autopilotEvent = null;
                    } else {
                        autopilotEvent = new NLFXAutopilotEventSuperCell(lattice);
                    }
                }
            }

            return autopilotEvent;
        });
    }

    /**
     * Copies at most the first three entries; a null or missing source entry keeps the value
     * already in dstVec, and entries beyond three are ignored.
     */
    private static void copyVector(final int[] dstVec, final Integer[] srcVec) {
        if (srcVec.length > 0 && srcVec[0] != null) {
            dstVec[0] = srcVec[0];
        }
        if (srcVec.length > 1 && srcVec[1] != null) {
            dstVec[1] = srcVec[1];
        }
        if (srcVec.length > 2 && srcVec[2] != null) {
            dstVec[2] = srcVec[2];
        }
    }

    /**
     * A null lattice is what later sends both operations down the count path.
     */
    private NLFXAutopilotEventSuperCell(final int na, final int nb, final int nc) {
        super();

        this.na = na;
        this.nb = nb;
        this.nc = nc;
        this.lattice = null;
    }

    /**
     * Counts are zeroed because this path never reads them; the array is kept by reference, and
     * the factory always passes a fresh one.
     */
    private NLFXAutopilotEventSuperCell(final int[][] lattice) {
        super();

        this.na = 0;
        this.nb = 0;
        this.nc = 0;
        this.lattice = lattice;
    }

    @Override
    public void stopOperations() {
    }

    /**
     * Adds two operations that run in list order. The second one depends on the first having set
     * the lattice, so the order must not change.
     */
    @Override
    public void initializeOperations(final List<NLFXAutopilotOperation> operations) {
        if (operations == null) {
            return;
        }

        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            boolean result = false;
            long pausingTime = 0;

            // With no lattice, the super cell is run in one step and no pause follows.
            if (this.lattice == null) {
                result = this.performSuperCell(projectController);
                pausingTime = 0;
            } else {
                result = this.setSuperLattice(projectController);
                pausingTime = PAUSING_TIME;
            }

            return new NLFXAutopilotResult(result, pausingTime);
        });

        // On the lattice path, this step applies the lattice that the previous operation set.
        operations.add((final NLFXProjectController projectController, final boolean semiAuto) -> {
            boolean result = false;

            if (this.lattice == null) {
                // already done at above operation
                result = true;
            } else {
                result = this.runSuperLattice(projectController);
            }

            return new NLFXAutopilotResult(result);
        });
    }

    /**
     * Logs the counts, then shows the project and then the modeler, stopping at the first failure.
     * It then fetches the driver and runs the super cell from the cell tab, returning the driver's
     * result.
     */
    private boolean performSuperCell(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " " + this.na + " " + this.nb + " " + this.nc);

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

        modelerDriver.showCellTab();
        return modelerDriver.runSuperCell(this.na, this.nb, this.nc);
    }

    /**
     * Logs all nine entries row by row, then after the same project, modeler and driver checks
     * stores the lattice on the lattice tab without running it.
     */
    private boolean setSuperLattice(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (set) "
                + this.lattice[0][0] + " " + this.lattice[0][1] + " " + this.lattice[0][2] + " "
                + this.lattice[1][0] + " " + this.lattice[1][1] + " " + this.lattice[1][2] + " "
                + this.lattice[2][0] + " " + this.lattice[2][1] + " " + this.lattice[2][2]);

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

        modelerDriver.showLatticeTab();
        return modelerDriver.setSuperLattice(this.lattice);
    }

    /**
     * Runs whatever super lattice the driver currently holds; it takes no lattice argument, so it
     * relies on setSuperLattice having run just before.
     */
    private boolean runSuperLattice(final NLFXProjectController projectController) {
        if (projectController == null) {
            return false;
        }

        System.out.println("[Autopilot] " + FUNCTION_NAME + " (run)");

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

        modelerDriver.showLatticeTab();
        return modelerDriver.runSuperLattice();
    }

    /**
     * The count form prints as "na x nb x nc"; the lattice form prints the three rows in brackets.
     */
    @Override
    public String toString() {
        if (this.lattice == null) {
            return "Super Cell: " + this.na + " x " + this.nb + " x " + this.nc + ".";
        } else {
            return "Super Cell: [["
                    + this.lattice[0][0] + ", " + this.lattice[0][1] + ", " + this.lattice[0][2] + "], ["
                    + this.lattice[1][0] + ", " + this.lattice[1][1] + ", " + this.lattice[1][2] + "], ["
                    + this.lattice[2][0] + ", " + this.lattice[2][1] + ", " + this.lattice[2][2] + "]].";
        }
    }
}
