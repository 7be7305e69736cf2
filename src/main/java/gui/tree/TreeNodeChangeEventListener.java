package gui.tree;

/**
 * A node and all the children it creates share one list of these listeners.
 */
public interface TreeNodeChangeEventListener {
	/**
	Called when a tree node or the structure below it changes.
	 */
	public void TreeNodeChanged(NodeChangeEvent evt);
}
