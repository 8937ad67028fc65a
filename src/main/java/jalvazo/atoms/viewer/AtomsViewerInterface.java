package jalvazo.atoms.viewer;

/**
 * What a project knows of the viewer it shows.
 */
public interface AtomsViewerInterface {

	/**
	 * Key presses aimed inside the node are left to it, not taken by the viewer.
	 */
	public abstract void addExclusiveNode(NodeWrapper nodeWrapper);

	/**
	 * Frees the viewer: its timer, key hooks and stored cells.
	 */
	public abstract void deleteSelf();
}
