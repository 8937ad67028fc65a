/*
 * Two values with no data, one for each place a model can be sent.
 */
package jalvazo.com.jupyter;

/**
 * Where a model is sent for Jupyter: the Jupyter Lab of the settings, or Matlantis.
 */
public enum JupyterMode {
	DEFAULT,

	MATLANTIS;
}
