package gui.editor;

import datastore.DataColumn;
import datastore.Datastore;

import gui.TSCAction;
import gui.tree.CheckboxTreeCellEditor;
import gui.tree.CheckboxTreeCellRenderer;
import gui.tree.DataColumnTreeNode;
import gui.tree.TreeExpander;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The "Data Editor" window: the column tree on the left, and on the right an editor for the
 * data of the column selected in the tree.
 */
public class DataEditor extends JFrame {
	private static final long serialVersionUID = 1L;
	TSCAction cutAction;
	TSCAction copyAction;
	TSCAction pasteAction;
	ColumnDataEditor editor;
	protected Datastore db;
	protected JTree tree;

	/**
	 * Builds the window on the datastore's editor tree; it is not shown.
	 */
	public DataEditor(Datastore db) {
		super("Data Editor");
		this.db = db;
		// Closing disposes only this window; the rest of the program keeps running.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// the actions must exist before the editor, which enables them
		cutAction = new TSCAction("Cut", new Runnable() {
			public void run() {
				// The field is read only when the action runs, so it reaches the editor created
				// further down.
				editor.cut();
			}
		});
		copyAction = new TSCAction("Copy", new Runnable() {
			public void run() {
				editor.copy();
			}
		});
		pasteAction = new TSCAction("Paste", new Runnable() {
			public void run() {
				editor.paste();
			}
		}, new PasteEnabler(this));

		tree = new JTree(getTreeModel());
		tree.setCellRenderer(new CheckboxTreeCellRenderer());
		tree.setCellEditor(new CheckboxTreeCellEditor(tree));
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// also finishes a Move of the group editor, with the selected column as target
				TreePath path = e.getNewLeadSelectionPath();
				DataColumn col = null;
				// Only a column node carries a column; any other node, or a cleared selection,
				// hands null to the editor.
				if (path != null && path.getLastPathComponent() instanceof DataColumnTreeNode)
					col = ((DataColumnTreeNode) path.getLastPathComponent()).col;
				editor.setColumn(col);
			}
		});

		// The selection listener above calls setColumn on this field, so no selection may happen
		// before this line; the TreeExpander is started only after it.
		editor = new ColumnDataEditor(null, this);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editor);
		split.setDividerLocation(250);
		setContentPane(split);
		setJMenuBar(createMenuBar());
		setSize(900, 600);
		new TreeExpander(tree).start();
	}

	private JMenuBar createMenuBar() {
		JMenu edit = new JMenu("Edit");
		edit.add(cutAction);
		edit.add(copyAction);
		final JMenuItem pasteItem = edit.add(pasteAction);
		edit.addMenuListener(new MenuListener() {
			// the paste action is enabled by its enabler, which fires no change
			public void menuSelected(MenuEvent e) {
				pasteItem.setEnabled(pasteAction.isEnabled());
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuBar bar = new JMenuBar();
		bar.add(edit);
		return bar;
	}

	public DefaultTreeModel getTreeModel() {
		return db.getEditorTreeModel();
	}

	/**
	 * Turns the line breaks of a datafile's rich text (&lt;br&gt;) into newlines.
	 */
	public static String convertRichTextForEditing(String popup) {
		// Matches <br>, <BR>, <br/> and <br /> in any case, so "a<BR />b" becomes "a\nb".
		return popup.replaceAll("(?i)<br\\s*/?>", "\n");
	}

	/**
	 * Turns newlines back into &lt;br&gt;, as the datafile stores them.
	 */
	public static String convertRichTextFromEditing(String edited) {
		// "\r\n" is tried before "\n" and "\r", so one Windows line break gives one <br>: "a\r\nb"
		// becomes "a<br>b".
		return edited.replaceAll("\r\n|\n|\r", "<br>");
	}

	/**
	 * The program is the PRO edition when this class is there.
	 */
	public static boolean doIExist() throws ClassNotFoundException {
		// Always true and never throws; what a caller learns is whether this class could be loaded
		// at all.
		return true;
	}
}
