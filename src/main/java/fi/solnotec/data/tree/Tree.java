package fi.solnotec.data.tree;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for tree data strutures. Methods in this interface enable reading the nodes 
 * of the tree, but does not yet allow adding new nodes. The data
 * structures of this interface can either by immutable or mutable.
 *
 * Methods in this interface operate only on the connections, but never on the
 * data in the nodes.
 */
public interface Tree<N extends Serializable> extends Serializable
{

	/**
	 * Returns a list of root nodes that exist on this tree.
	 */
	List<N> getRoots();

	/**
	 * Returns a list of parent nodes that exist on this tree.
	 */
	List<N> getParents( N node );

    /**
     * Returns the child nodes that exist on this tree.
     */
    List<N> getChildren( N node );

}
