package gui.tree;

import javax.swing.tree.TreeNode;

/**
 * This class is sort of an opposite for the Swing JTreeModelEvent: it passes events UP the tree, whereas
 * model events pass events DOWN the tree. It signals that a node value change, structure change, addition or removal has taken place.
 */
public class NodeChangeEvent {
	/**
	 * These codes are separate from the DataColumnChangeEvent type numbers they are mapped from.
	 */
	public final static int VALUE_CHANGED = 1;
	public final static int STRUCTURE_CHANGED = 2;
	public final static int NODE_ADDED = 3;
	public final static int NODE_REMOVED = 4;
	
	protected int type;
	/**
	 * Child index within source for NODE_ADDED and NODE_REMOVED; DataColumnTreeNode passes 0 for
	 * the other types.
	 */
	protected int which_node;
	protected TreeNode source;
	
	public NodeChangeEvent(int type, TreeNode source, int which_node) {
		this.type = type;
		this.which_node = which_node;
		this.source = source;
	}
	public TreeNode getSource() { return source; }
	public int getType() { return type; }
	public int getWhichNode() { return which_node;}

}
