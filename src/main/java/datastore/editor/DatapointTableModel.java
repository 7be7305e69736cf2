package datastore.editor;

import datastore.Datapoint;

import gui.ErrorHandler;
import gui.editor.SpreadSheet;
import gui.editor.SpreadSheetTableModel;

import java.util.Iterator;
import java.util.Vector;

/**
 * The purpose of this class is to cache the datapoints of a steward in a vector
 * and to present them to the table through the steward's interpreter.
 */
public class DatapointTableModel extends SpreadSheetTableModel { 

	private static final long serialVersionUID = 1L;
	
	/**
         * This is the storage place of the DatapointTableModel. This is the set with the current
         * datapoints, copied from the steward.
         */

	Vector datapoints = new Vector();

	DataSteward steward;
	AbstractDatapointTableInterpreter interpreter;

	public DatapointTableModel(DataSteward data) {
		super(); 
		this.steward = data;
		interpreter = data.getInterpreter();
		refreshDatapoints(); 		
	}

	/**
         * Reloads all of the data from steward into this. Note that this is NOT
         * the most efficient way to do this, but short of some system that has
         * steward broadcast individual elements when they change and then this
         * model listens to these broadcasts it would be hard to do much better.
         */
	public void refreshDatapoints() {
		// The cache is replaced by the steward's current contents. Changes made to the steward
		// elsewhere show only after this is called again.
		datapoints = steward.getVector();
		// datapoints will be populated already by steward, so
		// there is no need for any manual delegation.
		fireTableDataChanged();
	}
	/**
        * This allows the model to set up the table as it needs to. This should
        * call setEditorAt and setRendererAt for all the columns that it wants. This should only
        * be called once or the editors and renderers will get messed up.
        */
	public void registerEditorsAndRenderers(SpreadSheet spread) {
		interpreter.registerEditorsAndRenderers(spread);
	}

	@Override
	public Class getColumnClass(int which){
	
		return interpreter.getColumnClass(which);
	}
	
	@Override
	public String getColumnName(int which) {
		return interpreter.getColumnName(which);
	}
	
	@Override
	public String getColumnToolTip(int which) {
		return interpreter.getColumnToolTip(which);
	}

        //Basically sets if some cell is editable. You can have unique editable cells in each row
     	
        @Override
	public boolean isCellEditable(int row, int col) {
	if (row < 0) 
        return false;
	// Rows at or past the cached size use the interpreter's column-only editability.
	if (row >= datapoints.size()) {
		//The row past the data is the empty row for new entries.
		return interpreter.isCellEditable(col);
	}
		return interpreter.isCellEditable(getRowDP(row), col);
	}
	

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (row < 0) return;
		// A write past the end first creates empty datapoints up to and including that row. For
		// example, with 3 datapoints, a write to row 5 creates rows 3, 4 and 5 before the value is
		// set.
		if (row >= datapoints.size()) {
			// must add rows
			while (datapoints.size() < row+1) {
				// createEmptyDatapoint returns null unless the interpreter overrides it.
				Datapoint dp = interpreter.createEmptyDatapoint();
				datapoints.add(dp);
				steward.add(dp);
				fireTableRowsInserted(datapoints.size()-1, datapoints.size()-1);
				// A size mismatch is only logged, not corrected. The check holds only if
				// steward.add grows steward.size() by exactly one.
				if (datapoints.size() != steward.size())
					ErrorHandler.log(
                                                "DATA CACHE SIZE MISMATCH IN EDITOR!", 3);
			}
		}
		Datapoint dp = getRowDP(row);
		interpreter.setValue(dp, value, col);
		// The steward's points are sorted by age, so the changed point is put back in its place.
		Iterator iter = steward.iterator();
		while (iter.hasNext())
			if (iter.next() == dp) {
				iter.remove();
				steward.add(dp);
				break;
			}
		fireTableCellUpdated(row, col);
	}
        
	@Override
	public int getColumnCount() {
		return interpreter.getColumnCount();
	}
	@Override
	public int getRowCount() {
		// getValueAt returns null for this extra row.
		return datapoints.size()+1; //+1 for empty last row.
	}
        
	@Override
	public Object getValueAt(int row, int col) {
		if (row >= 0 && row < datapoints.size())
			return interpreter.getValue(getRowDP(row), col);
		return null;
	}
        
        
	@Override
	public String addRows(int numRows, int startRow) {
		for (int i = 0; i < numRows; i++) {
			Datapoint dp = interpreter.createEmptyDatapoint();
			// Each new point is inserted at startRow, pushing the previous ones down. The steward
			// only gets them added, so its order can differ from the table's.
			datapoints.insertElementAt(dp, startRow);
			steward.add(dp);
			fireTableRowsInserted(startRow, startRow);
		}
		return null;
	}
        
	@Override
	public String removeRows(int[] rows) {
		// Removing from the last entry backward keeps lower indices valid, as long as rows is in
		// ascending order.
		for (int i=rows.length-1; i>=0; i--)
			if (rows[i] >= 0  && rows[i] < datapoints.size()) {
				Datapoint o = (Datapoint)datapoints.elementAt(rows[i]);
			
				datapoints.remove(o);
				steward.remove(o);
				fireTableRowsDeleted(rows[i], rows[i]);
			}
		return null;
	}

	protected Datapoint getRowDP(int row) {
		return ((Datapoint)datapoints.elementAt(row));
	}
	
	
}
