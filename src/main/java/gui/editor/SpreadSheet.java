package gui.editor;

import gui.TSCAction;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A table-based SpreadSheet that supports inline row insertion and removal.
 * 
 * The table must use a SpreadSheetTableModel.
 */
public class SpreadSheet extends JTable implements MouseListener{
	/**
	 * A serialization version id that Serializable needs because JTable is serializable.
	 */
	private static final long serialVersionUID = 1L;
	SpreadSheetTableModel dm;
	SpreadSheetBar bar = null;
	boolean contextMenuInsertRemove = false;
	TSCAction[] extraMenuActions = null;
	
	/**
	 * A null model is replaced by an empty SpreadSheetTableModel, so dm is never null after
	 * construction.
	 */
	public SpreadSheet(SpreadSheetTableModel dataModel){
		if (dataModel == null){
			dataModel = new SpreadSheetTableModel();
		}
		
		dm = dataModel;
		setModel(dm);
		setCellSelectionEnabled(true);
		// Horizontal auto-resize is off, so a wide sheet scrolls sideways and keeps its column
		// widths.
		autoResizeMode = JTable.AUTO_RESIZE_OFF;
	
		this.addMouseListener(this);
		configureEnclosingScrollPane();

		//Set 0,0 to selected
		getSelectionModel().setSelectionInterval(0,0);
		// The row and column selection are both set to cell 0,0, so the working cell starts at the
		// top left.
		getColumnModel().getSelectionModel().setSelectionInterval(0,0);
	}
	
	public void setDataModel(SpreadSheetTableModel dataModel){
		dm = dataModel;
		setModel(dm);	
		
		
	}
	
	public void setSpreadSheetBar(SpreadSheetBar bar){
		this.bar = bar;
		
		//Update the bar
		bar.setValue(this, dm, getWorkingCellRow(), getWorkingCellColumn());
	}
	
	/**
	 * Overriden changeSelection method to detect clicking of a cell or selection being made
	 * and updating the edit bar.
	 */
	public void changeSelection(int row, int col, boolean toggle, boolean extend){
		//Change selection of cell
		if (extend == false){
			// Only a fresh click moves the bar; extending a selection keeps the bar on the cell
			// where the drag started.
			setBarCell(row, col);
		}
		
		// Toggle is always passed as false, so ctrl-click acts as a plain click.
		super.changeSelection(row, col, false, extend);
	}
	
	/**
	 * Get a cell renderer that's good for the given cell.
	 */
	public TableCellRenderer getCellRenderer(int row, int column){
		TableCellRenderer rend = null;
		
		if (rend == null){
			return super.getCellRenderer(row, column);
		}
		else {return rend;}
	}
	
	protected JTableHeader createDefaultTableHeader(){
		return new JTableHeader(columnModel){
            @Override
			public String getToolTipText(MouseEvent e){
				java.awt.Point p = e.getPoint();
				int index = columnModel.getColumnIndexAtX(p.x);
				if (index < 0) return null;
				// The header tooltip is looked up by model index, so it follows a column after the
				// column is moved.
				int realIndex = columnModel.getColumn(index).getModelIndex();
				
				return dm.getColumnToolTip(realIndex);
			}
		};
	}
		
	
	/**
	 * Set the cell which is to be edited in the bar.
	 */
	public void setBarCell(int  row, int col){
		// With no bar attached, a selection change leaves no bar to update.
		if (bar == null) return;
				
		bar.setValue(this, dm, row, col);
	}
	
	/**
	 * Get the "working cell" of the editor.
	 */
	public int getWorkingCellRow(){
		//Get selected row, one which is selected
		int [] selRows = getSelectedRows();
		if ((selRows == null) || (selRows.length == 0)){
			// With no rows selected, this falls back to the lead index, which can be -1; the bar
			// clears itself on a negative index.
			return getSelectionModel().getLeadSelectionIndex();
		}
		else {return selRows[0];}	
	}
	/**
	 * Get the "working cell" column of the editor
	 */
	public int getWorkingCellColumn(){
		//Get selected column, one which is selected
		int [] selCols = getSelectedColumns();
		if ((selCols == null) || (selCols.length == 0)){
			return getColumnModel().getSelectionModel().getLeadSelectionIndex();
		}
		else {return selCols[0];}	
	}
	
	public ActionListener rowInsertRemoveListener = new ActionListener(){
		public void actionPerformed(ActionEvent ae){
			JTable table = SpreadSheet.this;
			if (ae.getActionCommand().startsWith("Insert") && table.getSelectedRowCount() > 0){
				// New rows go in at the first selected row, one for each selected row; this
				// expects at least one selected row.
				String error = dm.addRows(table.getSelectedRowCount(), table.getSelectedRows()[0]);
				if (error != null){
					// The model's error text is wrapped in html so the dialog renders any markup
					// in it.
					JOptionPane.showMessageDialog(table, "<html>" + error + "</html>", "Error inserting rows", JOptionPane.ERROR_MESSAGE);
				}
				
			}
			else if (ae.getActionCommand().startsWith("Remove")){
				//first record list of rows that would be removed, then remove them
				if (table.getSelectedRowCount() > 0){
					int [] selRows = table.getSelectedRows();
					String error = dm.removeRows(selRows);
					if (error != null){
						JOptionPane.showMessageDialog(table, "<html>" + error + "</html>", "Error removing rows", JOptionPane.ERROR_MESSAGE);
					}
					// Removed rows shift the selection, so the bar is reloaded from the current
					// working cell.
					if (bar != null){bar.setValue(SpreadSheet.this, dm, getWorkingCellRow(), getWorkingCellColumn());}
				}
			}
		}
	};
	
	/**
	 * Enable row insertion and removal.
	 */
	public void enableRowInsertRemove(){
		contextMenuInsertRemove = true;
	}
	
	/**
	 * Set extra menu actions with default menu item -- all can be null to insert a separator.
	 */
	public void setExtraMenuActions(gui.TSCAction [] actions){
		extraMenuActions = actions;
	}
	/**
	 * Copies spreadsheet into a clipboard in tab delimited format
	 * @see stringToCells()
	 */
	public void toClipboard(boolean copyOnly) {
	    // The selected rows and columns are copied as their cross product, so a disjoint selection
	    // copies every combination of them.
	    int[] selRows  = this.getSelectedRows();
	    int[] selCols  = this.getSelectedColumns();
	    String copyString = "";
	    String newline  = "\n";
	    
	    for (int rowCount=0; rowCount<selRows.length; rowCount++){
	        // Rows are joined by newline and cells by tab, which is the format stringToCells reads
	        // back.
	        if (rowCount!=0){copyString += newline;}
	        for (int colCount=0; colCount<selCols.length; colCount++){
	            if (colCount!=0){copyString += '\t';}
	            
	            Object value = dm.getValueAt(selRows[rowCount],selCols[colCount]);
	            
	            // A null cell adds no text, so it keeps its place only through the tab around it.
	            if (value != null) copyString += value.toString();
	            
	            if (copyOnly == false){
	            	// With copyOnly false this is a cut, and each cell is cleared right after it
	            	// is read.
	            	dm.setValueAt(null,selRows[rowCount],selCols[colCount]);
	            }
	        }
	    }
	    StringSelection ss = new StringSelection(copyString);
	    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,null);
	}
	
	/**
	 * Sets the spreadsheet cells starting at the given row/column
	 * Object array is a bit redundant but used for consistency with toClipboard() run with copyOnly=false
	 * @param valuesToSet cells as rows and cols. A row shorter than the longest row only sets its own cells
	 */
	public void setCells(Object[][] valuesToSet, int row, int column) {
		// A null array or a negative origin is ignored, not rejected.
		if (valuesToSet == null || row < 0 || column < 0){
			return;
		}
		
		for (int rowCount = 0; rowCount<valuesToSet.length; rowCount++){
			Object[] cols = valuesToSet[rowCount];
			
			for (int colCount=0; colCount<cols.length; colCount++){
				// No bounds check: cells past the model's rows raise the model's index error.
				dm.setValueAt(valuesToSet[rowCount][colCount], row+rowCount,column+colCount);
			}
		}
	}
	
	public static Object[][] stringToCells(String spreadString){
		if (spreadString == null){return null;}
	
		Object[][] values = null;
		
		int maxCols = 0;
		
		Vector rows = new Vector();
		
		// CRLF and lone CR become LF, so Windows and old Mac line ends split the same way.
		spreadString = spreadString.replaceAll("\r\n", "\n");
		spreadString = spreadString.replaceAll("\r", "\n");
		
		
		// StringTokenizer skips empty tokens, so blank lines never become rows.
		StringTokenizer rowTokenizer = new StringTokenizer(spreadString, "\n");
		
		while(rowTokenizer.hasMoreTokens()){
			String row = rowTokenizer.nextToken();
			
			if(row.length() == 0) continue;
			
			// The tabs come back as tokens so empty cells can be counted; "a\t\tb" gives a, null,
			// b.
			StringTokenizer columnTokenizer = new StringTokenizer(row, "\t", true);
			
			String nextToken;
			int lastUsedIndex = -1;
			
			String [] scratch = new String[columnTokenizer.countTokens()];
			int i = 0;
			while(columnTokenizer.hasMoreTokens()){
				nextToken = columnTokenizer.nextToken();
				
				
				// Each tab moves to the next column; a cell with no text between tabs stays null.
				if(nextToken.compareTo("\t") == 0) {
					
					i++;
					continue;
				}
				
				
				scratch[i] = nextToken;
				lastUsedIndex = i;
			}
			
			// Trailing tabs are dropped: "a\tb\t\t" gives 2 columns, not 4.
			int colNum = lastUsedIndex+1;
			
			if(maxCols < colNum) 
				maxCols = colNum;
				
			String [] rowValues = new String[colNum];
			
			for(i = 0; i <= lastUsedIndex; i++) 
				rowValues[i] = scratch[i];
			
			rows.add(rowValues);
			
		}
		
		
		
		// The result is rectangular; short rows are padded with null up to the widest row.
		values = new Object[rows.size()][maxCols];
		
		
		for(int i = 0; i < rows.size(); i++) {
			String[] rowValues = (String[]) rows.get(i);
			
			
			for(int j = 0; j < maxCols; j++) {
				if(j >= rowValues.length) {
					values[i][j] = null;
				}
				else {
					values[i][j] = rowValues[j];
				}
			}
		}
		
		
		return values;
	}
	
	
	public void mouseClicked(MouseEvent evt) {}
	public void mouseEntered(MouseEvent evt) {}
	public void mouseExited(MouseEvent  evt) {}
	/** On X11 the popup trigger comes with the press, elsewhere with the release. */
	public void mousePressed(MouseEvent evt) {
		if (evt.isPopupTrigger())
			mouseReleased(evt);
	}
	/**
	 * Right-click on an unselected cell selects it first, so the popup acts on what was clicked.
	 */
	public void mouseReleased(MouseEvent evt) {
		int row = rowAtPoint(new Point(evt.getX(), evt.getY()));
		int col = columnAtPoint(new Point(evt.getX(), evt.getY()));		
		
		if(!isCellSelected(row, col)) {
			clearSelection();
			changeSelection(row, col, false, false);
		}
		
		
		if (evt.isPopupTrigger()){
			JPopupMenu menu = new JPopupMenu();

			if (contextMenuInsertRemove == true){
				int selRowCount = getSelectedRowCount();
				// The menu text starts with "Insert" or "Remove", which the listener checks to
				// choose the action.
				JMenuItem item = new JMenuItem("Insert " + selRowCount + (selRowCount == 1? " row": " rows") + " here");
				item.addActionListener(rowInsertRemoveListener);
				menu.add(item);
				
				item = new JMenuItem("Remove selected " + (selRowCount == 1 ? "row" : "rows"));
				item.addActionListener(rowInsertRemoveListener);
				menu.add(item);
				
				// The separator keeps the row items apart from any extra actions.
				if (extraMenuActions != null){menu.addSeparator();}
			}
			
			
			if (extraMenuActions != null){
				for (int i = 0; i < extraMenuActions.length; i++){
					// A null entry in extraMenuActions becomes a separator.
					if (extraMenuActions[i] == null){menu.addSeparator();}
					else{menu.add(extraMenuActions[i]);}
				}
			}
			
			menu.show(evt.getComponent(),evt.getX(), evt.getY());
		}
	}

}
