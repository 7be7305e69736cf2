package gui.tree;

import datastore.DataColumn;
import datastore.DataColumnChangeEvent;
import datastore.DataColumnChangeListener;
import datastore.MetaColumn;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Extends the default tree node to keep track of a linked data column object.
 */
public class DataColumnTreeNode extends DefaultMutableTreeNode implements DataColumnChangeListener {
	public DataColumn col;
	public DataColumnTreePanel panel;
	protected Vector changeListeners = new Vector();
	
	/**
	 * Links in both directions. The panel knows its node for auto-checking parents, and the column
	 * holds the panel and reports its changes to this node.
	 */
	public DataColumnTreeNode(DataColumn col) {
		this.col = col;
		panel = new DataColumnTreePanel();
		panel.setNode(this);
		panel.setToColumn(col);
		col.addCheckBoxPanel(panel);
		
		col.addChangeListener(this);
	}
	
	/**
	 * Creates sub-node for the sub-columns of this node's column (if applicable).
	 */
	public void createChildNodes() {
		// Builds depth first. Each child shares this node's listener Vector, so a listener added
		// later reaches every node built from here. NODE_ADDED fires before the child gets its own
		// children.
		if (col instanceof MetaColumn) {
			MetaColumn mc = (MetaColumn)col;

			Iterator iter = mc.getSubColumns();
			while (iter.hasNext()) {
				DataColumn c = (DataColumn)iter.next();

				// This creates nodes for metacolumns too, but they won't have sub-nodes until they add their own.
				DataColumnTreeNode nn = new DataColumnTreeNode(c);
				nn.changeListeners = changeListeners;
				add(nn);
				NodeChangeEvent evt = new NodeChangeEvent(NodeChangeEvent.NODE_ADDED, this, getIndex(nn));
				fireChange(evt);
				nn.createChildNodes(); // also add any children that nn might have.
			}
		} // only metacolumns can have children.
			
	}

	// ================ DataColumnChangeListener interface methods ===========
	public void DataColumnChanged(DataColumnChangeEvent evt) {
		NodeChangeEvent e = null;
		if (evt.getSource() != col) {
			System.out.println("DataColunTreeNode change event not for this column.");
			return; // not for me.
		}
		
		int type = NodeChangeEvent.VALUE_CHANGED;
		switch (evt.getType()) {
		case 2: // structure changed
			type = NodeChangeEvent.STRUCTURE_CHANGED;
			switch (evt.getStructChangeType()) {
			case 0: break; // data change: nothing for the tree here.
			case 1: { // sub-columns added
				MetaColumn mc = (MetaColumn)col;
				// structFrom and structTo are inclusive. An index at or past the current child
				// count appends; a lower one inserts and shifts later children down.
				for (int i=evt.structFrom; i <= evt.structTo; i++) {					
					DataColumnTreeNode nn = new DataColumnTreeNode(mc.getColumnByIndex((int)i));
					nn.changeListeners = changeListeners; // Share the listeners with the new node.
					if (i >= getChildCount()) {
						add(nn);
					} else {
						insert(nn,(int)i);
					}
					e = new NodeChangeEvent(NodeChangeEvent.NODE_ADDED, this, getIndex(nn));
					fireChange(e);
					nn.createChildNodes(); // also add any children that nn might have.
				}

				return;
			}
			case 2: { // sub-columns removed
				for (int i=evt.structTo; i >= evt.structFrom; i--) {
					this.remove(i);
					e = new NodeChangeEvent(NodeChangeEvent.NODE_REMOVED, this, (int)i);
					fireChange(e);
				} 

				return;
			}
			case 3 : { // order changed
				MutableTreeNode n = (MutableTreeNode) getChildAt((int)evt.structFrom);
				// insert first detaches the child from its current parent, so this moves it. The
				// target index is applied after that removal.
				insert(n, (int)evt.structTo);
				break;
			}
			default:
				System.out.println("DataColumnTreeNode received unknown struct event: " + evt.getStructChangeType());
			}
			 
			// re-layout the new tree, anyways.
			break;
		case 3: // selection changed
			type = NodeChangeEvent.VALUE_CHANGED;
			// Goes through setChecked so that a change coming from the model is not sent back to
			// col.setSelected.
			panel.setChecked(col.isSelected());
			break;
		case 4: 
			type = NodeChangeEvent.VALUE_CHANGED;
			// nothing to do for the tree.
			break;
		default : System.out.println("DataColumnTreeNode received unknown event: " + evt.getType());
		}
		// Only add and remove events carry a real child index; all other events use 0.
		if (e == null)
			e = new NodeChangeEvent(type, this, 0);
		fireChange(e); // Again, 0 index is arbitrary, but here just to convey the change in STRUCTURE -> some other structure.
		
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	protected void fireChange(NodeChangeEvent e) {
		Iterator iter = changeListeners.iterator();
		while (iter.hasNext()) {
			TreeNodeChangeEventListener l = (TreeNodeChangeEventListener)iter.next();
			l.TreeNodeChanged(e);
		}
		
	}
	
	public void addChangeListener(TreeNodeChangeEventListener c) {
		changeListeners.add(c);
	}

}
