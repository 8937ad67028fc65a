/*
 * Names the keys of a cell's boolean properties; readers set MOLECULE on the boxes they build
 * around molecules.
 */
package jalvazo.atoms.model.property;

/**
 * The keys of a cell's boolean properties.
 */
public final class CellProperty {

	/**
	 * true: the cell is a box around a molecule, not a crystal.
	 */
	public static final String MOLECULE = "molecule";

	public static final String[] KEYS = { MOLECULE };

	private CellProperty() {
	}
}
