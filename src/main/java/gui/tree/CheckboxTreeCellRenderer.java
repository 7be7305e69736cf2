/*
 * Draws each tree row that holds a DataColumn or DataColumnTreeNode by handing back the panel that
 * value already owns, recolored for the row's selection state, so the rendered checkbox and label
 * are the same ones the editor uses. Any other value gets the default label rendering.
 */
package gui.tree;

import datastore.DataColumn;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class CheckboxTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {
	private static final long serialVersionUID = 1L;
	protected DataColumnTreePanel panel = new DataColumnTreePanel();

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		if (value instanceof DataColumn || value instanceof DataColumnTreeNode ) {
			JPanel panel;
			if (value instanceof DataColumn) {
				DataColumn node = (DataColumn)value;
				panel = node.panel;
				System.out.println("Using DataColumn in tree renderer.");
			} else if (value instanceof DataColumnTreeNode) {
				DataColumnTreeNode node = (DataColumnTreeNode)value;
				panel = node.panel;
			} else {
				return null;
			}
			// The colors follow the selection state, and DataColumnTreePanel.setForeground also
			// rebuilds its label HTML in the text color.
			panel.setBackground(selected ? getBackgroundSelectionColor() : getBackgroundNonSelectionColor());
			panel.setForeground(selected ? getTextSelectionColor() : getTextNonSelectionColor());

			return panel;
		} else {
			return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}


}
