/*
 * Checked exception that Cell raises when a lattice is missing or spans almost no volume.
 */
package jalvazo.atoms.model.exception;

/**
 * Thrown when a cell would get a lattice of (nearly) zero volume, or no lattice at all.
 */
public class ZeroVolumCellException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZeroVolumCellException(String message) {
		super(message);
	}
}
