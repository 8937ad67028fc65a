/*
 * Lists the modes in order of depth, and getNext relies on that order: the next mode of each one
 * is the constant declared after it.
 */
package jalvazo.app.project;

/**
 * The depth of what a project tab shows: its viewer (NORMAL), the modeler, an extended editor
 * opened from the modeler (or the dual-slabs viewer), and an editor opened from the dual-slabs
 * viewer.
 */
public enum AppMode {
    NORMAL,

    MODELER,

    MODELER_EXT,

    MODELER_EXT2;

    /**
     * @return the mode opened from this one, null for the deepest
     */
    public AppMode getNext() {
        AppMode[] appModes = AppMode.values();
        // E.g. MODELER has ordinal 1 and gives MODELER_EXT at 2; MODELER_EXT2 at 3 gives null,
        // since 4 is past the end.
        int index = this.ordinal() + 1;
        return index < appModes.length ? appModes[index] : null;
    }
}
