/*
 * Outcome of a scripted molecular adsorption run.
 */
package jalvazo.app.project.editor.modeler.adsorption;

public enum AdsorptionResult {
    SUCCESS, ERROR, UNKNOWN_MOLECULE,
}
