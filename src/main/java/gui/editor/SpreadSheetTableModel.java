/*
 * Holds table cells as a list of Row objects, each a list of column values, with column names and
 * tooltips kept in separate lists indexed by column. Reading past the end of a row gives null.
 * Writing goes straight into the row and fires a cell update. Row removal fires one deletion event
 * per removed row.
 */
package gui.editor;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Table model that supports inline row insertion/removal 
 */
public class SpreadSheetTableModel extends AbstractTableModel{
	private static final long serialVersionUID = 1L;
	
	public static class Row{
		public Vector cells = new Vector();	
		
		
		public Object getCol(int c){
			// Columns beyond a short row's length read as null rather than failing.
			if (c >= cells.size()){return null;}
			
			return cells.get(c);
		}
		
		public void setCol(int c, Object o){
			// Unlike getCol, this does not grow the row: Vector.set throws unless column c already
			// exists in cells.
			cells.set(c, o);
		}	
		
	}
	
	
	public class EmptyTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer{
		private static final long serialVersionUID = 1L;

		@Override
		public void setValue(Object value) {
			// Every value is drawn as blank text.
			setText("");
		}
		
	}
	
	EmptyTableCellRenderer emptyRend = new EmptyTableCellRenderer();
	
	protected Vector columnNames = new Vector();
	protected Vector columnToolTips = new Vector();
	protected Vector data = new Vector(); //data is list of rows. Each row is a list of columns

	public Row getRow(int r){
		return (Row) data.get(r);
	}
	

	
	public void addRows(int numRows){
		
	}
	
	public String addRows(int numRows, int startRow){
		return null;
	}
	
	/**
	 * Expects ascending indices, as getSelectedRows gives; removing {1,3} deletes 3 and then 1,
	 * whereas going front to back would shift old row 3 down to index 2. A null return means no
	 * error.
	 */
	public String removeRows(int [] rows){
		//remove from the end so earlier indices stay valid
		for (int i = rows.length-1; i >= 0; i--){
			data.removeElementAt(rows[i]);
			fireTableRowsDeleted(rows[i], rows[i]);
		}
		return null;
	}
	
	public int getColumnCount(){
		return columnNames.size();
	}
	public int getRowCount(){
		return data.size();
	}
	
	public String getColumnName(int col){
		return columnNames.get(col).toString();
	}	
	public String getColumnToolTip(int col){
		if (columnToolTips == null){return null;}
		
		Object o = columnToolTips.get(col);
		if (o != null){return o.toString();}
		return null;
	}
	public Object getValueAt(int row, int col){
		return getRow(row).getCol(col);
	}
	public Class getColumnClass(int c){
		// The column type comes from the value in row 0, with a null there giving Object.class;
		// getRow(0) needs the model to have at least one row.
		if (getValueAt(0,c) != null) {
			return getValueAt(0,c).getClass();
		} else {
			return Object.class;
		}
	}
	
	public TableCellRenderer getTableCellRenderer(int row, int column){
		return null;
	}
	
	public TableCellEditor getTableCellEditor(int row, int column){
		return null;
	}
	
	public boolean isCellEditable(int row, int col){
		return true;
	}
	
	public void setValueAt(Object value, int row, int col){
		getRow(row).setCol(col, value);
		fireTableCellUpdated(row, col);
	}
		
	/**
	 * Iterates the Row objects directly, so changes made through the iterator fire no table
	 * events.
	 */
	public Iterator iterator(){
		return 	data.iterator();
	}

}
