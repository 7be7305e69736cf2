package gui.tree;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Wastes some CPU to asynchronously expand all rows 2 levels deep.
 */
public class TreeExpander extends Thread {
	protected JTree tree;
	public TreeExpander(JTree tree) {
		this.tree = tree;
	}
	public void run() {
		for (int loop=0; loop < 2; loop++) { // iterations to deal with 3rd level since we can't guess row ordering. 2 iterations is enough. 
			// Each pass runs on the event thread, which is the only one that may change the tree.
			SwingUtilities.invokeLater(() -> {
				for (int i=0; i < tree.getRowCount(); i++) {
					// A path count of 2 or less means the root or one of its children, so three levels
					// end up shown. The pause separates the two passes.
					if (tree.getPathForRow(i).getPathCount() <= 2)
						tree.expandRow(i);
				}
			});
			try { Thread.sleep(100); } catch (Exception e) {}
		}
	}
}
