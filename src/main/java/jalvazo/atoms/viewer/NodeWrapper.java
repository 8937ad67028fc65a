/*
 * Supplies a node on demand; the viewer calls it at each key press.
 */
package jalvazo.atoms.viewer;

import javafx.scene.Node;

/**
 * Gives a node when asked, so the viewer sees whatever node sits in a place at that time.
 */
@FunctionalInterface
public interface NodeWrapper {

	public abstract Node getNode();
}
