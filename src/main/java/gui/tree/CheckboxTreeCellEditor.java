package gui.tree;

import datastore.DataColumn;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Editor that hands the tree each node's own checkbox panel, so that a click can reach the real
 * checkbox. Only a single click that lands on a checkbox starts editing.
 */
public class CheckboxTreeCellEditor implements TreeCellEditor {
	JTree tree;
	public CheckboxTreeCellEditor(JTree t) {
		tree = t;
	}
	
	/**
	 * Returns null for any value that is neither a DataColumn nor a DataColumnTreeNode.
	 */
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row)
	{
		JPanel panel;
		if (value instanceof DataColumn) {
			DataColumn node = (DataColumn)value;
			panel = (JPanel)node.panel;
			System.out.println("Using DataColumn in tree EDITOR.");
		} else if (value instanceof DataColumnTreeNode) {
			DataColumnTreeNode node = (DataColumnTreeNode)value;
			panel = node.panel;
		} else {
			System.out.println("Using NULL in tree EDITOR.");
			return null;
		}
		return panel;
	}

	public void cancelCellEditing() { }

	/**
	 * Never need to stop cell editing: checkboxes don't have to be "finished" before clicking on another one. 
	 */
	public boolean stopCellEditing() { return true; }

	/**
	 * This editor is also the "cell editor value"
	 */
	public Object getCellEditorValue() { return this; }

	
	public boolean isCellEditable(EventObject evt) {
		if (evt != null && evt instanceof MouseEvent) {
			MouseEvent mevt = (MouseEvent)evt;

			if (mevt.getClickCount() == 1) {
				// A click outside every row gives row -1. The path is then null, so the click is
				// not editable.
				int row = tree.getRowForLocation(mevt.getX(), mevt.getY());
				
				TreePath path = tree.getPathForRow(row);
				if (path != null) {
					DataColumnTreePanel panel = null;
					
					Object o = path.getLastPathComponent();
					
					if (o instanceof DataColumnTreeNode) {
						panel = ((DataColumnTreeNode)o).panel;
					} 
					// Check to see if we're in the right place to be a checkbox, too.
					Rectangle nodeBounds = tree.getRowBounds(row);
					Point p = mevt.getPoint();
					// The event point is in tree coordinates, but the checkbox bounds are relative
					// to the row's panel. For example, a click at (130, 42) in a row starting at
					// (110, 36) is tested at (20, 6).
					p.x -= nodeBounds.x;
					p.y -= nodeBounds.y;
					if (panel != null && panel.willThisCheck(p))
						return true;
				}					
			}
		}

		return false;
	}


	/**
	 * Mirror of isCellEditable. A single click on a checkbox returns false, so toggling a box
	 * leaves the tree selection where it was.
	 */
	public boolean shouldSelectCell(EventObject evt) {
		// Default: if isCellEditable, don't shouldSelect.  If not isCellEditable, shouldSelect.
		if (evt != null && evt instanceof MouseEvent) {
			MouseEvent mevt = (MouseEvent)evt;

			if (mevt.getClickCount() == 1) {
				// Check if it's over a checkbox
				int row = tree.getRowForLocation(mevt.getX(), mevt.getY());
				
				TreePath path = tree.getPathForRow(row);
				if (path != null) {
					DataColumnTreePanel panel = null;
					
					Object o = path.getLastPathComponent();
					
					if (o instanceof DataColumnTreeNode) {
						panel = ((DataColumnTreeNode)o).panel;
					} 
					// Check to see if we're in the right place to be a checkbox, too.
					Rectangle nodeBounds = tree.getRowBounds(row);
					Point p = mevt.getPoint();
					p.x -= nodeBounds.x;
					p.y -= nodeBounds.y;
					if (panel != null && panel.willThisCheck(p)) {
						return false; // SKIP SELECTION.
					}					
				}					
				
				// If mouse was not over a checkbox, then we can do cell selection.
			}
		}


		return true; // Default behavior is to select the cell.
	}




	/**
	 * Listeners are not stored, so stopping or cancelling editing never notifies anyone.
	 */
	public void addCellEditorListener(CellEditorListener cl) { }

	public void removeCellEditorListener(CellEditorListener cl) {	}
}
