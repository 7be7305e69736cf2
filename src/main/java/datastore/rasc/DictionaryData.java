/*
 * Table model for the fossil dictionary, kept at NUM_ENTRIES rows with blank rows included.
 * Inserting shifts rows down and drops the last one, and it refuses when that last row has
 * content. Removing appends a blank row, so the row count stays the same. Each row carries a
 * fossil id, a name, a nickname, a read-only count, two flags, a microfossil group and two free
 * text fields. Clicking one of the first four column headers sorts the whole dictionary by that
 * column, with blank values last.
 */
package datastore.rasc;

import gui.editor.SpreadSheetTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DictionaryData extends SpreadSheetTableModel {

	// --------------------------------------------------------------------------------------------------------
	/*
	 * All the public constants and structures
	 */
	// --------------------------------------------------------------------------------------------------------
	public static final int NUM_ENTRIES = 998;

	// --------------------------------------------------------------------------------------------------------
	public static class DicRow extends Row {

		// --------------------------------------------------------------------------------------------------------
		/*
		 * Methods to create, copy
		 */
		// --------------------------------------------------------------------------------------------------------

		public DicRow() {
			// Column layout: 0 id (Integer, null when unset), 1 name, 2 nickname, 3 count
			// (Integer, null for zero), 4 UE and 5 MH flags, 6 microfossil group text, 7 and 8
			// optional text.
			cells.setSize(9);
			setID(-1);
			cells.set(1, "");
			cells.set(2, "");
			cells.set(3, null);
			cells.set(4, new Boolean(false));
			cells.set(5, new Boolean(false));
			cells.set(6, "");
			cells.set(7, "");
			cells.set(8, "");
		}

		public DicRow(DicRow o) {
			// Vector.clone is shallow: the copy gets its own cell list, so setting a cell on one
			// row leaves the other alone, but the cell objects themselves are shared.
			this.cells = (Vector)o.cells.clone();
		}

		// --------------------------------------------------------------------------------------------------------
		/*
		 * Other helper methods for setting, getting
		 */
		// --------------------------------------------------------------------------------------------------------

		public boolean isPracticallyEmpty() {
			// A row counts as empty when its name is blank and it has no id. addRows uses this to
			// decide whether the last row may be dropped.
			String str = getName();
			int id = getID();
			return (str == null || str.trim().length() == 0) && (id == NULL);
		}

		public void setName(String s) {
			cells.set(1, s);
		}

		public void setID(int i) {
			// 999 is stored as 998, the highest id, and any negative id clears the cell.
			if (i == 999)
				// 999 is mapped to the last allowed id
				i = 998;

			if (i < 0)
				cells.set(0, null);
			else
				cells.set(0, new Integer(i));
		}

		public String getName() {
			return getCol(1).toString();
		}

		public int getID() {
			// Anything other than an Integer, including null, reads as NULL (-1).
			Object x = getCol(0);
			if (x == null || x instanceof Integer == false)
				return NULL;
			else
				return ((Integer)getCol(0)).intValue();
		}

		public void setNickname(String s) {
			cells.set(2, s);
		}

		public String getNickname() {
			return getCol(2).toString();
		}

		public void setCount(int c) {
			// Zero is stored as null, leaving the cell empty; getCount reads an empty cell back as
			// 0.
			if (c == 0)
				cells.set(3, null);
			else
				cells.set(3, new Integer(c));
		}

		public int getCount() {
			Object o = cells.get(3);
			if (o == null)
				return 0;
			else
				return ((Integer)o).intValue();
		}

		public void setUE(boolean b) {
			cells.set(4, new Boolean(b));
		}

		public boolean getUE() {
			// A missing or non-Boolean cell reads as false.
			Object x = getCol(4);
			if (x == null || x instanceof Boolean == false)
				return false;
			else
				return ((Boolean)x).booleanValue();
		}

		public void setMH(boolean b) {
			cells.set(5, new Boolean(b));
		}

		public boolean getMH() {
			Object x = getCol(5);
			if (x == null || x instanceof Boolean == false)
				return false;
			else
				return ((Boolean)x).booleanValue();
		}

		public String getMFG() {
			Object o = cells.get(6);
			if (o == null)
				return null;
			else
				return o.toString();
		}

		public void setMFG(String mfg) {
			cells.set(6, mfg);
		}

		public void setOpt1(String opt) {
			cells.set(7, opt);
		}

		public String getOpt1() {
			return cells.get(7).toString();
		}

		public void setOpt2(String opt) {
			cells.set(8, opt);
		}

		public String getOpt2() {
			return cells.get(8).toString();
		}
	}

	// --------------------------------------------------------------------------------------------------------
	// marker type for the fossil id column, so its display can be
	// handled separately
	public static class FossilID {

	}

	// --------------------------------------------------------------------------------------------------------
	public static class MicroFossilGroup {
		/**
		 * Each item starts with a short code before the first space, the same form
		 * DatData.Type.getShort splits.
		 */
		public static JComboBox getComboBox() {
			JComboBox cb = new JComboBox();
			cb.addItem("");
			cb.addItem("AC Acritarchs");
			cb.addItem("DC Dinoflagellate cysts");
			cb.addItem("ABF Agglutinated benthic foraminifers");
			cb.addItem("CBF Calcareous benthic foraminifers");
			cb.addItem("PF Planktonic foraminifers");
			cb.addItem("DI Diatoms");
			cb.addItem("NA Nannofossils");
			cb.addItem("CA Bolboforma and other calcareous algae");
			cb.addItem("OS Ostracods");
			cb.addItem("RA Radiolarians");
			cb.addItem("SP Spores, pollen");
			cb.addItem("MM Miscellaneous (everything else)");
			return cb;
		}
	}

	// --------------------------------------------------------------------------------------------------------
	/*
	 * The actual structures
	 */
	// --------------------------------------------------------------------------------------------------------

	public DictionaryData() {
		// Reserves room for the fixed row count before clear fills it with blank rows.
		data.ensureCapacity(NUM_ENTRIES);

		columnNames.add("Fossil #");
		columnNames.add("Fossil Name");
		columnNames.add("Nickname");
		columnNames.add("count");
		columnNames.add("UE");
		columnNames.add("MH");
		columnNames.add("Microfossil Group");
		columnNames.add("Optional");
		columnNames.add("Optional");

		clear();
	}

	/**
	 * The id value that DicRow.getID returns when a row has no id.
	 */
	public static final int NULL = -1;

	/**
	 * Only the first row with a matching id is changed; if no id matches, the data is left
	 * untouched.
	 */
	public void setUE(int id, boolean flag) {
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			DicRow row = (DicRow)iter.next();
			if (row.getID() == id) {
				row.setUE(flag);
				break;
			}
		}
	}

	/**
	 * Same first-match rule as setUE.
	 */
	public void setMH(int id, boolean flag) {
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			DicRow row = (DicRow)iter.next();
			if (row.getID() == id) {
				row.setMH(flag);
				break;
			}
		}
	}

	public int numUE = 0, numMH = 0;

	/**
	 * Refills the model with NUM_ENTRIES blank rows instead of leaving it empty, so the fixed size
	 * holds after a clear. No table event is fired.
	 */
	public void clear() {
		data.removeAllElements();

		for (int i = 0; i < NUM_ENTRIES; i++) {
			DicRow row = new DicRow();
			row.setName("");
			row.setID(-1);
			data.add(row);
		}
	}

	public Class getColumnClass(int c) {
		switch (c) {
		case 0:
			return DictionaryData.FossilID.class;
		case 1:
			return String.class;
		case 2:
			return String.class;
		case 3:
			return Integer.class;
		case 4:
			return Boolean.class;
		case 5:
			return Boolean.class;
		case 6:
			return DictionaryData.MicroFossilGroup.class;
		case 7:
			return String.class;
		case 8:
			return String.class;
		default:
			return Object.class;
		}
	}

	public boolean UEDisabled = false;

	public boolean MHDisabled = false;

	/**
	 * Only the count column is read-only.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col == 3) // count
			return false;
		else
			return true;
	}

	/**
	 * Name and id go through the DicRow setters, so an id of 999 becomes 998.
	 */
	public void set(int index, String name, int id) {
		DicRow row = (DicRow)getRow(index);
		row.setName(name);
		row.setID(id);
	}

	/**
	 * Replaces the row object at index without firing a table event.
	 */
	public void setRow(int index, DicRow row) {
		data.set(index, row);
	}

	public DicRow getRowByID(int id) {
		// Iterating under the Vector's own lock keeps other synchronized Vector calls from
		// changing data mid-scan. The first row with the id is returned, or null, so an id of -1
		// finds the first row without an id.
		synchronized (data) {
			for (Iterator iter = data.iterator(); iter.hasNext();) {
				DicRow row = (DicRow)iter.next();
				if (row.getID() == id)
					return row;
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------------------
	/*
	 * Table events
	 */
	// --------------------------------------------------------------------------------------------------------
	public String addRows(int num, int row) {
		// Each insert at row is paired with removing the last row, keeping the size fixed.
		// Insertion stops before it would drop a last row that is not practically empty; rows
		// already inserted are still reported and the message is returned. E.g. with only the
		// final row blank, num = 3 inserts one row, then stops.
		int numrowsinserted = 0;
		for (int i = 0; i < num; i++) {
			DicRow last = (DicRow)data.lastElement();
			if (!last.isPracticallyEmpty()) {
				if (numrowsinserted > 0)
					fireTableRowsInserted(row, row + numrowsinserted - 1);
				return "Cannot insert another row because the last row would be removed, but it is non empty. "
						+
						"Clear the last row to insert. <br>" + "Only 998 rows are allowed (RASC limit).";
			}
			data.insertElementAt(new DicRow(), row);
			data.remove(data.size() - 1);
			numrowsinserted++;
		}

		if (numrowsinserted > 0)
			fireTableRowsInserted(row, row + numrowsinserted - 1);
		return null;
	}

	public String removeRows(int[] list) {
		// Walks list from its end so that, with ascending indices, each removal does not shift the
		// positions still to be removed. Every removal appends a blank row.
		for (int i = list.length - 1; i >= 0; --i) {
			data.removeElementAt(list[i]);
			data.add(new DicRow());
			fireTableRowsDeleted(list[i], list[i]);
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------------------
	/*
	 * Cell painters
	 */
	// --------------------------------------------------------------------------------------------------------
	public TableCellRenderer getTableCellRenderer(int row, int column) {
		// Rows without an id get a null renderer for the id column instead of the base model's
		// one.
		if (column == 0) {
			DicRow r = (DicRow)getRow(row);
			if (r.getID() == -1)
				return null;
		}
		return super.getTableCellRenderer(row, column);
	}

	// --------------------------------------------------------------------------------------------------------
	/*
	 * Sorting
	 */
	// --------------------------------------------------------------------------------------------------------

	JTableHeader header = null;

	/**
	 * A single listener instance, so setTableHeader can detach it from the previous header before
	 * attaching it to the new one.
	 */
	MouseHandler mouseListener = new MouseHandler();

	public void setTableHeader(JTableHeader h) {
		if (header != null)
			header.removeMouseListener(mouseListener);
		header = h;
		if (header != null)
			h.addMouseListener(mouseListener);
	}

	private class ColumnSorter implements Comparator {
		int col;

		ColumnSorter(int _col) {
			col = _col;
		}

		public int compare(Object li, Object ri) {
			// Blank strings and an Integer of -1 count as empty, and empty values sort after
			// everything else. An Integer of -1 can be stored because setValueAt puts parsed ids
			// straight into the cell.
			Object left = ((Row)li).getCol(col);
			Object right = ((Row)ri).getCol(col);

			// Check for null values.
			if (left instanceof String) {
				String l = left.toString();
				if (l.trim().length() == 0)
					left = null;
			}
			if (right instanceof String) {
				String r = right.toString();
				if (r.trim().length() == 0)
					right = null;
			}
			if (left instanceof Integer && ((Integer)left).intValue() == -1)
				left = null;
			if (right instanceof Integer && ((Integer)right).intValue() == -1)
				right = null;

			if (left == null && right == null)
				return 0;
			else if (left == null)
				return 1; // nulls >
			else if (right == null)
				return -1;

			// Strings compare ignoring case, so "abies" comes before "Picea". Other comparable
			// values use their natural order, and values of unlike types compare equal.
			if (left instanceof String && right instanceof String) {
				return ((String)left).toString().compareToIgnoreCase(right.toString());
			}

			if (left instanceof Comparable && right instanceof Comparable) {
				return ((Comparable)left).compareTo((Comparable)right);
			} else {
				return 0;
			}
		}
	}

	/**
	 * Reorders the model's own rows, not just the view, and then tells listeners that all data
	 * changed.
	 */
	public void sortColumn(int col) {
		Collections.sort(data, new ColumnSorter(col));
		fireTableDataChanged();
	}

	private class MouseHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			JTableHeader h = (JTableHeader)e.getSource();
			TableColumnModel columnModel = h.getColumnModel();
			// The x position maps to a view column, which is converted to a model index so that
			// moved columns still sort the right data. Only model columns 0 to 3 sort.
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			if (viewColumn < 0) return;
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if (column != -1)
				if (column >= 0 && column <= 3)
					sortColumn(column);
		}
	}

	public void setValueAt(Object o, int row, int col) {
		// Id text is parsed straight into an Integer, so "12" gives 12 and "abc" clears the cell.
		// This path stores 999 as it is, unlike DicRow.setID.
		if (col == 0) {
			if (o != null) {
				// make sure number
				try {
					o = new Integer(o.toString());
				} catch (NumberFormatException nfe) {
					o = null;
				}
				;
			}
		}

		super.setValueAt(o, row, col);
	}

	private void dumpData() {
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			DicRow row = (DicRow)iter.next();
			System.out.println("" + row.getID() + "   " + row.getName());
		}
	}
}
