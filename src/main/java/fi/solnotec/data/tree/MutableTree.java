package fi.solnotec.data.tree;

import java.io.Serializable;

/**
 * Interface for mutable tree data strutures. Methods in this interface allow 
 * adding and deleting nodes from tree, besides reading its nodes.
 */
public interface MutableTree<N extends Serializable> extends Tree<N>
{
	
	/**
	 * Adds a child node to this tree.
	 * @return true if successful, false otherwise
	 */
	boolean add( N parent, N child );

	/**
	 * Removes a node from this tree. If <b>recursive</b> parameter is 
	 * set, its children and other descendants are removed too.
	 * @return true if the node was deleted, false otherwise
	 */
	boolean remove( N node, boolean recursive );
	
}
