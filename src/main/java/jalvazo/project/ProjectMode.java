package jalvazo.project;

/**
 * The calculator a project is prepared for.
 */
public enum ProjectMode {
    QE,

    TB3,

    SLHMC,

    NNMetropolis;
}
