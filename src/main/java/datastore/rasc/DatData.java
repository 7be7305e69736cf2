/*
 * Table model for the fossil occurrences of one section, where each row holds a fossil number, a
 * depth, an abundance and a sample type. A row whose depth cell is null or blank takes its depth
 * over from the row above, and sorting, depth scaling and the depth renderer all follow that rule.
 * The nested Abundance class converts between numeric values and the word scale shown in the
 * table. The owning section row decides whether abundances display as words or numbers. Edits pass
 * through setValueAt, which turns zero depths and abundance text into stored values before the
 * base model keeps them.
 */
package datastore.rasc;

import gui.editor.SpreadSheetTableModel;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class DatData extends SpreadSheetTableModel {
	// --------------------------------------------------------------------------------------------------------
	/*
	 * All the public constants and structures
	 */
	// --------------------------------------------------------------------------------------------------------
	public static class Abundance {
		float abund;

		/**
		 * The constants repeat the literal bounds used in toString and fromString, so they must
		 * change together.
		 */
		public static final float NONE = 0f;

		public static final float RARE = 5f;

		public static final float COMMON = 20f;

		public static final float FREQUENT = 50f;

		public static final float ABUNDANT = 100f;

		public static final float FLOOD = 101f;

		public Abundance(float a) {
			setAbundance(a);
		}

		public void setAbundance(float a) {
			abund = a;
		}

		public float getAbundance() {
			return abund;
		}

		/**
		 * Maps a value to the first word whose bound it does not exceed: 0 gives an empty string,
		 * 3 gives "rare", 20 gives "common", 20.5 gives "frequent" and anything above 100 gives
		 * "flood". Negative values fall into "rare".
		 */
		public String toString() {
			if (abund == 0f)
				return "";
			if (abund <= 5f)
				return "rare";
			if (abund <= 20f)
				return "common";
			if (abund <= 50f)
				return "frequent";
			if (abund <= 100f)
				return "abundant";
			if (abund > 100f)
				return "flood";
			return "";
		}

		/**
		 * @param value
		 * @return DatData.Abundance
		 */
		public static Abundance fromString(String value) {
			// if float, just convert
			try {
				// Numeric text is tried first, so "12.5" becomes an abundance of 12.5. A numeric
				// zero returns null rather than a zero abundance, and setValueAt stores that null
				// as an empty cell.
				float floatVal = Float.parseFloat(value);
				if (floatVal == 0f)
					return null;
				return new Abundance(floatVal);
			} catch (NumberFormatException nfe) {
			}
			;

			// if not float, it's a string
			if (value.length() == 0)
				return new Abundance(0f);
			// Words match case-insensitively and map to their class bound, so "Common" gives 20.
			// Empty or unknown text gives a zero abundance.
			if (value.compareToIgnoreCase("rare") == 0)
				return new Abundance(5f);
			else if (value.compareToIgnoreCase("common") == 0)
				return new Abundance(20f);
			else if (value.compareToIgnoreCase("frequent") == 0)
				return new Abundance(50f);
			else if (value.compareToIgnoreCase("abundant") == 0)
				return new Abundance(100f);
			else if (value.compareToIgnoreCase("flood") == 0)
				return new Abundance(101f);

			// default
			return new Abundance(0f);
		}

		/**
		 * The items use the same words as toString, so a chosen item converts back through
		 * fromString.
		 */
		public static JComboBox getCombo() {
			JComboBox retval = new JComboBox();
			retval.addItem("");
			retval.addItem("rare");
			retval.addItem("common");
			retval.addItem("frequent");
			retval.addItem("abundant");
			retval.addItem("flood");
			return retval;
		}
	}

	// --------------------------------------------------------------------------------------------------------

	public static class DataRow extends Row {
		/**
		 * Column layout: 0 fossil id (Integer, null when unset), 1 depth (Float, null when taken
		 * over from the row above), 2 Abundance, 3 sample type text. A new row has no id and so
		 * counts as incomplete.
		 */
		public DataRow() {
			cells.setSize(4);
			cells.set(0, null);
		}

		public void setID(int id) {
			if (id == -1)
				cells.set(0, null);
			else
				cells.set(0, new Integer(id));
		}

		/**
		 * Clearing the depth cell is what marks the row as inheriting the depth above; see
		 * getBuddy.
		 */
		public void setBuddy() {
			cells.set(1, null);
		}

		/**
		 * A zero depth is stored as null, which makes the row inherit. forceDepth stores the value
		 * even when it is zero.
		 */
		public void setDepth(float depth) {
			if (depth == 0f)
				cells.set(1, null);
			else
				cells.set(1, new Float(depth));
		}

		public void forceDepth(float depth) {
			cells.set(1, new Float(depth));
		}

		public float getDepth() {
			Object x = getCol(1);
			if (x == null)
				return 0f;
			return ((Float)x).floatValue();
		}

		/**
		 * Rows without an id sort to the end and are skipped when modifyWellData counts rows.
		 */
		public boolean isIncomplete() {
			return (getID() < 0);
		}

		public int getID() {
			Object col = getCol(0);
			if (col == null)
				return -1;
			else
				return ((Integer)col).intValue();
		}

		/**
		 * True when the depth cell is null or blank text, meaning the depth comes from the row
		 * above.
		 */
		public boolean getBuddy() {
			Object x = getCol(1);
			if (x == null || x.toString().trim().length() == 0)
				return true;
			else
				return false;
		}

		public void setAbundanceFloat(float abundance) {
			if (abundance == 0f)
				cells.set(2, null);
			else
				cells.set(2, new Abundance(abundance));
		}

		public float getAbundanceFloat() {
			Abundance a = (Abundance)getCol(2);
			if (a == null)
				return 0f;
			else
				return a.abund;
		}

		public String getType() {
			Object o = cells.get(3);
			if (o == null)
				return null;
			else
				return o.toString();
		}

		public void setType(String type) {
			cells.set(3, type);
		}

		/**
		 * Scratch depth that sortDepths fills in just before sorting; it is only meaningful during
		 * that sort.
		 */
		public float tempDepth;
	}

	// --------------------------------------------------------------------------------------------------------
	public static class Type {
		/**
		 * Returns the text before the first space, e.g. "C core" gives "C". Text without a space
		 * comes back whole, and null or empty gives "".
		 */
		public static String getShort(String type) {
			if (type == null || type.length() == 0)
				return "";
			int spaceAt = type.indexOf(' ');
			if (spaceAt < 0)
				return type;
			return type.substring(0, spaceAt);
		}

		public static JComboBox getComboBox() {
			JComboBox cb = new JComboBox();
			cb.addItem("");
			cb.addItem("CTS cutting's sample");
			cb.addItem("SWC site wall core");
			cb.addItem("C core");
			cb.addItem("O other");
			return cb;
		}
	}

	// --------------------------------------------------------------------------------------------------------
	// renderer for depths taken over from the row above - shows arrows instead of a value
	public static class FromAboveTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
		public FromAboveTableCellRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		/**
		 * Ignores the value and draws three up arrows, so an inherited depth is not shown as a
		 * number.
		 */
		public void setValue(Object val) {
			setText("\u2191\u2191\u2191");
		}
	}

	/**
	 * Shared by all models; getTableCellRenderer hands it out for the depth cells of inheriting
	 * rows.
	 */
	public static FromAboveTableCellRenderer fromAboveRend = new FromAboveTableCellRenderer();

	// --------------------------------------------------------------------------------------------------------
	// def'n of DatData.Abundance cell renderer - abstracted so can later
	// change the display of the field
	public static class AbundanceTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
		public int type = 1;

		public void setType(int t) {
			type = t;
		}

		/**
		 * With type RELATIVE the word class is shown, otherwise the raw number. A zero or missing
		 * abundance shows blank in both modes.
		 */
		public void setValue(Object val) {
			DatData.Abundance a = (DatData.Abundance)val;
			if (a == null || a.getAbundance() == 0f)
				setText("");
			else if (type == RELATIVE)
				setText(a.toString());
			else
				setText("" + a.getAbundance());
		}
	}

	public AbundanceTableCellRenderer abundanceRend = new AbundanceTableCellRenderer();

	// --------------------------------------------------------------------------------------------------------
	/*
	 * The actual structures
	 */
	// --------------------------------------------------------------------------------------------------------

	public DatData(SecData.SectionRow _secData) {
		columnNames.add("Fossil #");
		columnNames.add("Depth");
		columnNames.add("Abundance");
		columnNames.add("Type");
		secData = _secData;
	}

	public SecData.SectionRow secData;

	public void fireAbundanceTypeChanged() {
		fireTableDataChanged();
	}

	public int getAbundanceType() {
		// The section decides the display mode; a model without a section falls back to RELATIVE.
		if (secData != null)
			return secData.getATint();
		else
			return DatData.RELATIVE;
	}

	/**
	 * Column 3 reports DatData.Type rather than String, so it can be told apart by class from
	 * plain text columns.
	 */
	public Class getColumnClass(int c) {
		switch (c) {
		case 0:
			return Integer.class;
		case 1:
			return Float.class;
		case 2:
			return Abundance.class;
		case 3:
			return DatData.Type.class;
		default:
			return Object.class;
		}
	}

	/**
	 * Inferred rows get a null depth so they inherit from the row above. Other rows keep the given
	 * depth even when it is zero. Rows are appended, and listeners are told about the single new
	 * last row.
	 */
	public void addWellData(boolean isInferred, int id, float depth) {
		DataRow row = new DataRow();
		row.setID(id);
		if (isInferred)
			row.setBuddy();
		else
			row.forceDepth(depth);
		data.add(row);

		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	/**
	 * Appends without firing a table event.
	 */
	public void addRow(DataRow row) {
		data.add(row);
	}

	/**
	 * Only explicit depths are scaled; inherited ones stay null and follow their source row. by =
	 * 2 turns 10 into 20, but a product of zero goes through setDepth and clears the cell.
	 */
	public void multiplyDepths(float by) {
		for (int i = 0; i < data.size(); i++) {
			DataRow row = (DataRow)data.get(i);
			if (row.getBuddy() == false)
				row.setDepth(row.getDepth() * by);
		}
		fireTableDataChanged();
	}

	/**
	 * Finds the which-th row (counting from 0) that has both an id and an explicit depth. For rows
	 * [id 1 depth 10, id 2 inherited, id 3 depth 20], which = 1 skips the inherited row and stops
	 * at position 2.
	 */
	public void modifyWellData(int which, float depth, boolean isInferred) {
		// find the correct row
		int pos = -1;
		int rowsSeen = -1;
		boolean notFound = true;
		for (pos = 0; rowsSeen < which && pos < data.size(); pos++) {
			DataRow row = (DataRow)data.get(pos);
			if (row.isIncomplete() == false && row.getBuddy() == false) {
				rowsSeen++;
				if (rowsSeen == which) {
					notFound = false;
					break;
				}
			}
		}

		// When too few such rows exist, the loop has normally run pos up to data.size(), so the
		// new row, with id 0, is appended. A zero depth leaves it inheriting.
		if (notFound) {
			// no corresponding row: insert a new one, unless it would be blank

			if (isInferred && depth == 0f) {
				// do nothing, there's no reason to insert a blank row
			} else {

				DataRow row = new DataRow();
				row.setID(0);
				row.setDepth(depth);
				data.insertElementAt(row, pos);
				fireTableRowsInserted(pos, pos);
			}
		} else {
			// The update goes through setDepth, so a zero depth turns the found row into an
			// inheriting one.
			DataRow row = (DataRow)data.get(pos);
			row.setDepth(depth);
		}
	}

	public void addRows(int num) {
		int len = data.size();
		if (len < 0)
			len = 0;
		addRows(num, len);
	}

	/**
	 * Inserts num blank rows at position at; repeated inserts at the same index keep them
	 * together. Returns null, whereas DictionaryData's version returns a message when it refuses.
	 */
	public String addRows(int num, int at) {
		for (int i = 0; i < num; i++) {
			data.insertElementAt(new DataRow(), at);
		}
		fireTableRowsInserted(at, at + num - 1);
		return null;
	}

	public String removeRows(int[] which) {
		super.removeRows(which);
		makeEmptyRows();
		return null;
	}

	/**
	 * Depth cells of inheriting rows get the arrow renderer. Every other cell uses the base
	 * model's renderer.
	 */
	public TableCellRenderer getTableCellRenderer(int row, int col) {
		DataRow theRow = (DataRow)getRow(row);

		if (col == 1 && theRow.getBuddy())
			return fromAboveRend;
		else if (col == 2 && getAbundanceType() == ABSOLUTE)
			return super.getTableCellRenderer(row, col);
		else
			return super.getTableCellRenderer(row, col);
	}

	public void makeEmptyRows() {
	}

	public boolean noEmptyRows = false;

	/**
	 * Before sorting, each inheriting row copies the nearest explicit depth above it into
	 * tempDepth, and rows before any explicit depth get 0. Collections.sort is stable, so rows
	 * with equal tempDepth keep their relative order and an inheriting row stays behind the row it
	 * copied from.
	 */
	public void sortDepths(int dir) {
		float pre;
		pre = 0f; // initialize temp depth

		for (int i = 0; i < data.size(); i++) {
			DataRow r = (DataRow)getRow(i);
			if (r.getBuddy() == false)
				pre = r.getDepth();
			r.tempDepth = pre;
		}

		// A dir equal to RELATIVE (also the value of ASCENDING) sorts by increasing depth; any
		// other value sorts by decreasing depth.
		java.util.Collections.sort(data, new DepthComparator(dir == RELATIVE ? 1 : -1));

		fireTableDataChanged();
	}

	public static class DepthComparator implements Comparator {
		int mul = 1;

		public DepthComparator(int _mul) {
			mul = _mul;
		}

		/**
		 * Rows without an id go last in either direction. Other rows compare by tempDepth times
		 * mul, so depths 10 and 20 with mul -1 put 20 first.
		 */
		public int compare(Object _left, Object _right) {
			DataRow left = (DataRow)_left;
			DataRow right = (DataRow)_right;
			if (left.isIncomplete() && right.isIncomplete())
				return 0;
			if (left.isIncomplete())
				return 1; // incompletes -> end (in either direction)
			if (right.isIncomplete())
				return -1;

			float ret = (left.tempDepth - right.tempDepth) * mul;
			if (ret > 0)
				return 1;
			if (ret < 0)
				return -1;
			return 0;
		}
	}

	public static final int RELATIVE = 1;

	public static final int ABSOLUTE = 2;

	public static final int ASCENDING = 1;

	public static final int DESCENDING = 2;

	public void setValueAt(Object o, int row, int col) {

		// Depth text that parses to zero, or does not parse at all, is stored as null and makes
		// the row inherit. Text such as "12.5" passes on unchanged for the base model to store.
		if (col == 1 && o != null) {
			// test for set depth to zero
			try {
				float newValue = Float.parseFloat(o.toString());
				if (newValue == 0f)
					o = null;
			} catch (NumberFormatException nfe) {
				o = null;
			}
			;
		}

		// Abundance text goes through fromString, so "rare" becomes 5 and "0" becomes null.
		if (col == 2 && o instanceof String) {
			o = Abundance.fromString(o.toString());
		}

		super.setValueAt(o, row, col);

		makeEmptyRows();
	}

}
