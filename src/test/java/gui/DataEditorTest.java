/*
 * Tests the Data Editor's models and Swing panels on a datapack loaded through
 * TSCreator.loadDatapack, with no editor window shown. Before each test, load builds a fresh
 * Datastore and installs it as TSCreator's global store and settings, so each test edits its own
 * copy of the datapack. The find and node helpers search a component tree or an editor tree model
 * for a target. The tests then check the column tree, the editor and crossplot tree models, and
 * the SVG drawn for the next chart.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.FreehandColumn;
import datastore.MetaColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.RulerColumn;
import datastore.SequenceColumn;
import datastore.ZoneColumn;
import datastore.editor.DatapointTableModel;
import gui.editor.MetaColumnEditor;
import gui.editor.SpreadSheet;
import gui.tree.DataColumnTreeNode;
import gui.tree.TreeExpander;

import java.awt.Component;
import java.awt.Container;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import map.MapInformation;

import org.junit.Before;
import org.junit.Test;

/**
 * The Data Editor's panels on a loaded datapack (src/test/resources/sample-datapack.txt), without
 * its window: the column's table model and spreadsheet, and the group editor.
 */
public class DataEditorTest {
	private Datastore db;
	private MetaColumn chart;

	@Before
	public void load() throws Exception {
		// db and TSCreator.db are one object, so loadDatapack fills the store the tests read, and
		// settings and settings1 share one Settings built on it.
		db = TSCreator.db = new Datastore();
		TSCreator.settings = TSCreator.settings1 = new Settings(db);
		TSCreator.loadDatapack("src/test/resources/sample-datapack.txt");
		chart = (MetaColumn)db.getColumnByName("Chart Title");
	}

	/**
	 * Depth-first search through nested containers that returns the first component of the given
	 * type, or null. A non-null text is compared by casting to AbstractButton, so pass text only
	 * when looking for a button type.
	 */
	static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T found = find((Container)k, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Breadth-first search from the root that matches the column by identity and returns null when
	 * no node holds it; every node is cast to DataColumnTreeNode.
	 */
	private static DataColumnTreeNode node(DefaultTreeModel model, DataColumn col) {
		List<TreeNode> todo = new ArrayList<TreeNode>();
		todo.add((TreeNode)model.getRoot());
		while (!todo.isEmpty()) {
			DataColumnTreeNode n = (DataColumnTreeNode)todo.remove(0);
			if (n.col == col)
				return n;
			for (int i = 0; i < n.getChildCount(); i++)
				todo.add(n.getChildAt(i));
		}
		return null;
	}

	@Test
	public void cellEditsRowsAndPasteChangeTheColumnAndTheNextChart() throws Exception {
		ZoneColumn stages = (ZoneColumn)db.getColumnByName("Stages");
		// as ColumnDataEditor builds it: TOP 0, Holocene 0.0117, Pleistocene 2.58, Pliocene 5.333, Miocene 23.03
		DatapointTableModel model = new DatapointTableModel(stages.getSeriesModel(0).getSingle());
		SpreadSheet sheet = new SpreadSheet(model);
		model.setValueAt("Zanclean", 3, 0);
		// Age 30 is older than Miocene's 23.03, which is why Holocene comes last in the expected
		// labels.
		model.setValueAt("30", 1, 1);
		model.addRows(1, 2);
		model.setValueAt("Calabrian", 2, 0);
		model.setValueAt("1.8", 2, 1);
		model.removeRows(new int[] {3});
		// a paste of two copied rows into the empty row for new entries
		sheet.setCells(SpreadSheet.stringToCells("Messinian\t7.2\r\nTortonian\t11.6\r\n"), model.getRowCount() - 1, 0);

		List<String> labels = new ArrayList<String>();
		for (Iterator it = stages.getData(); it.hasNext();)
			labels.add(((Datapoint)it.next()).label);
		// The expected labels run by age: Calabrian at 1.8, Zanclean at 5.333, Messinian at 7.2,
		// Tortonian at 11.6, Miocene at 23.03 and Holocene at 30; Pleistocene at 2.58 has been
		// removed.
		assertEquals(Arrays.asList("TOP", "Calabrian", "Zanclean", "Messinian", "Tortonian", "Miocene", "Holocene"), labels);

		// The whole tree is drawn to SVG with generated settings; the new labels appear and
		// Pleistocene does not, so the edits reach the next chart.
		db.setAutomaticGenSettings(TSCreator.settings, new AutoGenOptions());
		StringWriter w = new StringWriter();
		ImageGenerator.write(new ColumnImageGenerator(db.rootColumn, TSCreator.settings, db.patMan).drawColumnImage(db.rootColumn), w);
		String svg = w.toString();
		for (String label : new String[] {"Calabrian", "Zanclean", "Messinian", "Tortonian"})
			assertTrue(label, svg.contains(label));
		assertFalse(svg.contains("Pleistocene"));
	}

	@Test
	public void createdColumnsJoinTheGroupAndTheEditorTree() {
		MetaColumnEditor editor = new MetaColumnEditor(chart, db.getEditorTreeModel());
		JComboBox types = find(editor, JComboBox.class, null);
		AbstractButton create = find(editor, AbstractButton.class, "Create");
		// One expected class for each combo entry, in combo order; BlockSeriesMetaColumn and
		// SequenceColumn each come from two entries.
		Class[] made = {RulerColumn.class, DataColumn.class, ZoneColumn.class, BlockSeriesMetaColumn.class,
				EventColumn.class, BlockSeriesMetaColumn.class, FreehandColumn.class, MetaColumn.class,
				PointColumn.class, RangeColumn.class, SequenceColumn.class, SequenceColumn.class};
		assertEquals(made.length, types.getItemCount());
		for (int i = 0; i < made.length; i++) {
			types.setSelectedIndex(i);
			create.doClick();
			// Create appends the new column, so it is the group's last subcolumn and must also be
			// the same object as the group's last child in the editor tree.
			DataColumn col = chart.getColumnByIndex(chart.getSubColumnCount() - 1);
			assertEquals(types.getItemAt(i).toString(), made[i], col.getClass());
			DataColumnTreeNode group = node(db.getEditorTreeModel(), chart);
			assertSame(col, ((DataColumnTreeNode)group.getChildAt(group.getChildCount() - 1)).col);
		}
	}

	@Test
	public void moveGoesIntoAnotherGroup() {
		MetaColumnEditor editor = new MetaColumnEditor(chart, db.getEditorTreeModel());
		JList list = find(editor, JList.class, null);
		MetaColumn fossils = (MetaColumn)db.getColumnByName("Fossil Group");
		DataColumn stages = db.getColumnByName("Stages");

		// The list index is the column's position in subColumns; turning on moving mode and
		// choosing a target moves the selected column.
		list.setSelectedIndex(chart.subColumns.indexOf(stages));
		editor.setMovingMode(true);
		editor.setMoveToColumn(fossils);
		assertFalse(chart.subColumns.contains(stages));
		assertSame(fossils, stages.getParent());
		assertSame(stages, ((DataColumnTreeNode)node(db.getEditorTreeModel(), fossils).getLastChild()).col);
	}

	@Test
	public void anotherDatapackReplacesTheTreesAndMaps() throws Exception {
		// A map added before clear must be gone once the next datapack has loaded.
		db.addMap("World", new MapInformation());
		db.clear();
		TSCreator.loadDatapack("src/test/resources/patterns/facies.txt");
		assertNull(db.getMap("World"));
		// Both trees must be rebuilt on the new rootColumn and must contain the Facies column from
		// the newly loaded pack.
		for (DefaultTreeModel model : new DefaultTreeModel[] {db.getEditorTreeModel(), db.getCrossplotTreeModel()}) {
			assertSame(db.rootColumn, ((DataColumnTreeNode)model.getRoot()).col);
			assertTrue(node(model, db.getColumnByName("Facies")) != null);
		}
	}

	@Test
	public void editorTreeOpensTwoLevelsOnTheEventThread() throws Exception {
		JTree tree = new JTree(db.getEditorTreeModel());
		List<Boolean> onEventThread = new ArrayList<Boolean>();
		// Records, for each expansion, whether it was delivered on the event dispatch thread.
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
			public void treeCollapsed(TreeExpansionEvent e) {
			}
		});
		new TreeExpander(tree).run();
		// An empty task lets the work already posted to the event thread finish before the
		// assertions run.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(tree.isExpanded(tree.getPathForRow(1)));
		assertFalse(onEventThread.contains(false));
	}
}
