package datastore.editor;

import datastore.Datapoint;

import gui.editor.SpreadSheet;

/**
 * Base interpreter that maps datapoints to table columns. Every method has a do-nothing default,
 * so a subclass overrides only what it uses. With the default column count of zero, a table shows
 * no columns.
 */
public abstract class AbstractDatapointTableInterpreter {
	
	public String getColumnName(int col) {
		return "";
	}
	
	/**
	 * The tool tip to show for the cell's column.
	 */
	public String getColumnToolTip(int col) {
		return null;
	}
	
	public Class getColumnClass(int col){
		return Object.class;
	}
	
	public int getColumnCount() {
		return 0;
	}
	
	public void setValue(Datapoint p, Object value, int col) {
		// nothing
	}
	
	public Object getValue(Datapoint p, int col) {
		return null;
	}
	
	/**
	 * Editability of a cell in an existing row. The single-argument form below covers the empty
	 * row used for new entries.
	 */
	public boolean isCellEditable(Datapoint p, int col) {
		return true;
	}
	
	/**
	 * This is used during row add functions when no data is added to the interpreter
	 * - it is assumed that only ONE datapoint will be created. Also used when
	 * a value is set on a row that does not exist yet. 
	 * <BR><BR>Returns null by default.
	 */
	public Datapoint createEmptyDatapoint() {
		return null;
	}
	
	/**
	 * This allows this interpreter to set up any or all of its cell renderers
	 * and editors. If this interpreter does not use custom renderers or editors
	 * then this does not need to be overridden.
	 */
	public void registerEditorsAndRenderers(SpreadSheet spread) {
		// nothing
	}
	
	/**
	 * This determines whether the given column is editable for newly
	 * added rows.
	 */
	public boolean isCellEditable(int col) {
		return true;
	}
}
