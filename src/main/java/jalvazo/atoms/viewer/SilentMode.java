/*
 * Chooses whether storeCell and restoreCell print their stack sizes to standard output.
 */
package jalvazo.atoms.viewer;

/**
 * How much the atoms viewer reports: a SILENT viewer (of a modeler or a result) prints no progress;
 * the NORMAL viewer of a project prints its cell's store and restore.
 */
public enum SilentMode {
	NORMAL,

	SILENT;
}
