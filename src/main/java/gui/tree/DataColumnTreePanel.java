/*
 * A checkbox and an HTML label standing for one data column in the tree. setToColumn binds the
 * column and syncs the check state and label, and setForeground rebuilds the label in a given
 * color. A user click writes the check state back to the column, and checking also checks every
 * unchecked DataColumnTreeNode ancestor.
 */
package gui.tree;

import datastore.DataColumn;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import util.HTMLPreprocessor;
import util.Util;

/**
 * Panel with a checkbox and a label, shown for tree cells of data columns.
 */
public class DataColumnTreePanel extends JPanel implements ActionListener {
	public JCheckBox checkbox;
	JLabel label;
	Color foregroundColor;
	DataColumnTreeNode tree_node;
	DataColumn col;

	public DataColumnTreePanel() {
		this.setLayout(new FlowLayout());
		checkbox = new JCheckBox();
		checkbox.addActionListener(this);
		add(checkbox);
		label = new JLabel("title");
		add(label);
		setBorder(BorderFactory.createEmptyBorder());
		checkbox.setBorder(BorderFactory.createEmptyBorder());
		label.setBorder(BorderFactory.createEmptyBorder());
		
		doLayout();
	}
	
	/**
	 * Needs col to be set; datapack links are rewritten only when the column has fileInfo,
	 * otherwise the raw name is used.
	 */
	protected String getColNameFixedHTML() {
		String name = col.name;
		if (col.fileInfo != null)
			name = HTMLPreprocessor.findAndFixDatapackLinks(name, col.fileInfo);
		return name;
	}
	
	public void setForeground(Color foreground) {
		foregroundColor = foreground;
		// if col == null, we just initialized this node -> too soon to call onto col for any info.
		if (col != null) {
			String text = "<html>";
			// Grayed-out columns get a small red notice and an italic name, so the same row shows
			// both states.
			if (col.grayedOut) {
				text += "<font size=\"-6\" color=\"red\">(NO DATA IN TIME INTERVAL)</font> <i><font color=\"#" + Util.colorToHex(foregroundColor) + "\">" + getColNameFixedHTML() + "</font></i>";
			} else {
				text += "<font color=\"#" + Util.colorToHex(foregroundColor) + "\">" + getColNameFixedHTML() + "</font>";
			}
			text += "</html>";			
			label.setText(text);
			doLayout();
		}
	}
	
	private boolean ignoreCheck = false;
	/**
	 * The flag is raised around setSelected so that actionPerformed, if it runs meanwhile, returns
	 * without writing to the column.
	 */
	public void setChecked(boolean c) {
		ignoreCheck = true;
		checkbox.setSelected(c);
		ignoreCheck = false;
	}
	
	public void setToColumn(DataColumn col) {
		this.col = col;
		checkbox.setSelected(col.isSelected());
		if (col.grayedOut) {
			label.setText("<html><font size=\"-6\" color=\"red\">(NO DATA IN TIME INTERVAL)</font> <i><font color=\"#" + Util.colorToHex(foregroundColor) + "\">" + getColNameFixedHTML() + "</font></i></html>");
		} else {
			label.setText("<html><font color=\"#" + Util.colorToHex(foregroundColor) + "\">" + getColNameFixedHTML() + "</font></html>");
		}		
		doLayout();
	}

	/**
	 * p must be in panel coordinates, because the checkbox bounds are relative to this panel.
	 */
	public boolean willThisCheck(Point p) {	
		Rectangle bounds = checkbox.getBounds();
		return bounds.contains(p);
	}
	
	public void checkboxClick() {
		checkbox.doClick();
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == checkbox) {
			// propagate up to model
			if (ignoreCheck) return;
			col.setSelected(checkbox.isSelected());
			// Each ancestor's doClick runs that ancestor's own actionPerformed, which selects its
			// column and climbs further. For example, checking a leaf under an unchecked parent
			// and grandparent: the parent's click checks the grandparent, so the leaf's loop then
			// finds both checked. Unchecking does not propagate.
			if (checkbox.isSelected()) {
				// "Auto-select" up the tree
				TreeNode node = (TreeNode)tree_node;
				while  ((node = node.getParent()) != null) {
					if (node instanceof DataColumnTreeNode) {
						DataColumnTreeNode n = (DataColumnTreeNode)node;
						if (!n.panel.checkbox.isSelected()) {
							n.panel.checkbox.doClick();
						}
					}
				}
					
			}
		}
	}
	
	public void setNode(DataColumnTreeNode node) {
		tree_node = node;
	}
}
