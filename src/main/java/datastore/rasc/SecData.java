/*
 * A Swing table model of sections, one SectionRow per row, whose cell positions 0 to 11 line up
 * with the twelve column names set in the constructor. Each row owns a DatData plus an edit toggle
 * and five button cells. The two inner renderer-editor classes draw those cells and pass clicks to
 * the row's listeners, which sort depths, reorder rows or delete a row. selectedRow holds the row
 * whose data is shown, and displayDat and fireAbundanceTypeChanged do nothing in this class.
 * setValueAt turns edited strings into Unit and AbundanceType objects, rescales depths when the
 * unit changes, and ignores edits to the toggle and button columns.
 */
package datastore.rasc;

import gui.editor.SpreadSheetTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SecData extends SpreadSheetTableModel{

	public static final int RELATIVE = 1;
	public static final int ABSOLUTE = 2;

	/**
	 * Holds only 'm' or 'f': uppercase letters are lowered and any other character becomes meters.
	 * toString gives the same texts as the combo items, which setValueAt matches back to a unit.
	 */
	public static class Unit{
		char unit;
		public Unit(char u){
			setUnit(u);
		}
		public void setUnit(char u){
			if(u == 'M'){
				u = 'm';
			}
			if(u == 'F'){
				u = 'f';
			}
			if(u != 'm' && u != 'f'){
				u = 'm';
			}
			this.unit = u;
		}
		public char getUnit(){
			return unit;
		}
		public String toString(){
			if(unit == 'm'){
				return "meters";
			}else{
				return "feet";
			}
		}
		public static JComboBox getCombo(){
			JComboBox comboBox = new JComboBox();
	
			comboBox.addItem("meters");
			comboBox.addItem("feet");
			
			return comboBox;
		}
	}

	/**
	 * 'a' or ABSOLUTE means absolute; every other char or int falls back to RELATIVE.
	 */
	public static class AbundanceType{
		int val;
		public AbundanceType(int at){
			setAT(at);
		}
		public AbundanceType(char u){
			setAT(u);
		}
		public void setAT(char u){
			if(u != 'a' && u != 'r'){
				u = 'r';
			}
			if(u == 'a'){
				val = ABSOLUTE;
			}else{
				val = RELATIVE;
			}
		}
		public void setAT(int at){
			if(at != ABSOLUTE && at != RELATIVE){
				at = RELATIVE;
			}
			val = at;
		}
		public int getAT(){
			return val;
		}
		public String toString(){
			if(val == ABSOLUTE){
				return "absolute";
			}else{
				return "relative";
			}
		}
		public static JComboBox getCombo(){
			JComboBox comboBox = new JComboBox();
	
			comboBox.addItem("absolute");
			comboBox.addItem("relative");
			
			return comboBox;
		}
	}

	public class SectionRow extends Row{

		public DatData datData;

		public SectionRow(){
			// The cell list is sized to twelve first so that each indexed set below has a slot.
			cells.setSize(12);
			// datData must exist before setAT, which calls datData.fireAbundanceTypeChanged.
			datData = new DatData(this);
			setAT('r');
			setUnit("m");
			setName("unknown name");
			// setName has just filled the empty nickname with "unk", so this call clears it; a new
			// row starts with a null nickname.
			setNickname(null);
			setWaterDepth(0);
			setHeightRotTabl(0);
			createDisplayMe();
			createButtons();
		}

		public void createDisplayMe(){
			cells.set(0, new DisplayMe());
		}

		public void setNickname(String name){
			cells.set(1, name);
		}

		public String getNickname(){
			if( cells.get(1) == null ){
				return null;
			}else{
				return  cells.get(1).toString();
			}
		}

		/**
		 * When no nickname is set, the first three characters at most become one: "Alpha" gives
		 * "Alp", "Ab" gives "Ab".
		 */
		public void setName(String name){
			cells.set(2, name);
			if(getNickname() == null){
				setNickname( name.substring(0, Math.min(3, name.length())));
			}
		}

		public String getName(){
			return cells.get(2).toString();
		}
		
		//NOTE: You must fix all depth data if changing the unit, use SecData.setValueAt() because that does this for you
		public void setUnit(String unit){
			// Only the first character is kept, and Unit reads it, so "feet" gives feet, "meters"
			// gives meters and an empty string gives meters.
			unit = unit.trim();
			if( unit.length() == 0 ){
				unit = "m";
			}
			cells.set(3, new Unit( unit.charAt(0) ));
		}

		/**
		 * Returns the one-letter code "m" or "f", not the word shown in the table.
		 */
		public String getUnit(){
			Object o = cells.get(3);
			if(o == null){
				return "m";
			}else{
				return "" + ((Unit)o).getUnit();
			}
		}

		public void setWaterDepth(float d){
			cells.set(4, new Float(d));
		}

		public float getWaterDepth(){
			Object o = cells.get(4);
			if(o == null){
				return 0;
			}else{
				return ((Float)o).floatValue();
			}
		}		

		public void setHeightRotTabl(float d){
			cells.set(5, new Float(d));
		}

		public float getHeightRotTabl(){
			Object o = cells.get(5);
			if(o == null){
				return 0;
			}else{
				return ((Float)o).floatValue();
			}
		}		

		public void setAT(char at){
			cells.set(6, new AbundanceType(at));
			datData.fireAbundanceTypeChanged();
		}

		public AbundanceType getAT(){
			return (AbundanceType)cells.get(6);
		}

		public int getATint(){
			AbundanceType at = ((AbundanceType)cells.get(6));
			if(at == null){
				return RELATIVE;
			}else{
				return at.val;
			}
		}

		public void createButtons(){
			// Cells 7 to 11 hold the buttons; the disabled flags turn off UP on the first row,
			// DOWN on the last row and delete when only one row remains.
			Button sortASC = new Button("ASC");
			Button sortDESC = new Button("DESC");
			Button up = new Button("UP");
			Button down = new Button("DOWN");
			Button del = new Button("delete");
			cells.set(7, sortASC);
			cells.set(8, sortDESC);
			cells.set(9, up);
			cells.set(10, down);
			cells.set(11, del);

			up.disabledFirst = true;
			down.disabledLast = true;
			del.disabledOnly = true;

			// sort order: 1 = ascending, 2 = descending
			sortASC.setActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					datData.sortDepths( 1 );
				}
			});
			sortDESC.setActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					datData.sortDepths( 2 );
				}
			});
			up.setActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					int myIndex = data.indexOf(SectionRow.this);
					if(myIndex == 0){
						return;
					}
					// Moves the row one place earlier by removal and reinsertion, then refreshes
					// both affected positions.
					data.insertElementAt( data.remove(myIndex), myIndex-1 );
					fireTableRowsUpdated(myIndex-1, myIndex);
				}
			});
			down.setActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					int myIndex = data.indexOf(SectionRow.this);
					// No bounds check is made here; the DOWN button is disabled on the last row
					// through its disabledLast flag.
					data.insertElementAt( data.remove(myIndex), myIndex+1 );
					fireTableRowsUpdated(myIndex, myIndex+1);
				}
			});
			del.setActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					int myIndex = data.indexOf(SectionRow.this);
					data.remove( myIndex );
					fireTableDataChanged();
					// After removal, the row now at the same position is selected, or the new last
					// row if the last one was deleted. For example, deleting index 2 of three rows
					// selects index 1. With no rows left, displayDat gets null.
					if(myIndex >= data.size()){
						myIndex = data.size() - 1;
					}
					if(myIndex >= 0){
						selectedRow = (SectionRow)data.get(myIndex);
						displayDat( selectedRow );
					}else{
						displayDat(null);
					}
				}
			});
		}

		/**
		 * Marker stored in cell 0. Its state comes from comparing this row with the selected row
		 * by identity, and its listener passes this row to displayDat.
		 */
		public class DisplayMe{
			ActionListener listener = new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					displayDat( SectionRow.this );
				}
			};

			public ActionListener getActionListener(){
				return listener;
			}

			public boolean isSelected(){
				return SectionRow.this == getSelectedRow();
			}
		}

		/**
		 * The default listener does nothing until setActionListener replaces it. isEnabled checks
		 * the table's row number and row count, not this model's data.
		 */
		public class Button{
			public String label;
			public boolean disabledFirst = false;
			public boolean disabledLast = false;
			public boolean disabledOnly = false;
	
			public Button(String label){
				this.label = label;
			}

			ActionListener listener = new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
				}
			};

			public boolean isEnabled(JTable table, int row, int col){
				if(disabledFirst && row == 0){
					return false;
				}
				if(disabledLast && row == table.getRowCount()-1){
					return false;
				}
				if(disabledOnly && table.getRowCount() == 1){
					return false;
				}
				return true;
			}

			public void setActionListener(ActionListener l){
				listener = l;
			}
			public ActionListener getActionListener(){
				return listener;
			}
		}
	}

	public class DisplayMeTableCellRenderer
		extends AbstractCellEditor
		implements TableCellRenderer, TableCellEditor
	{

		JToggleButton toggle;
		Object editedObj = null;
		/**
		 * The renderer reuses one toggle for every cell. The editor builds a new toggle each time,
		 * so listeners added for one edit do not build up on a shared component.
		 */
		public DisplayMeTableCellRenderer(){
			toggle = new JToggleButton("<< Edit");
		}
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			Object o = getRow(row).getCol(column);
			if( o instanceof SectionRow.DisplayMe){
				toggle.setSelected( ((SectionRow.DisplayMe)o).isSelected() );
				return toggle;
			}else{
				return new JPanel();
			}
		}
		public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column){
			JToggleButton toggle = new JToggleButton("<< Edit");
			Object o = getRow(row).getCol(column);
			editedObj = o;
			if( o instanceof SectionRow.DisplayMe){
				toggle.setSelected( ((SectionRow.DisplayMe)o).isSelected() );
				toggle.addActionListener( ((SectionRow.DisplayMe)o).getActionListener() );
				return toggle;
			}else{
				return new JPanel();
			}
		}
		/**
		 * Returns the original cell object; setValueAt ignores column 0, so the stored marker is
		 * never replaced.
		 */
		public Object getCellEditorValue(){
			return editedObj;
		}
	}

	DisplayMeTableCellRenderer dispMeRend = new DisplayMeTableCellRenderer();

	public class ButtonTableCellRenderer
		extends AbstractCellEditor
		implements TableCellRenderer, TableCellEditor
	{

		JButton button = new JButton();
		Object editedObj = null;
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			Object o = getRow(row).getCol(column);
			if( o instanceof SectionRow.Button){
				SectionRow.Button b = (SectionRow.Button)o;
				button.setText( b.label );
				button.setEnabled( b.isEnabled(table, row, column) );
				return button;
			}else{
				return new JPanel();
			}
		}
		public Component getTableCellEditorComponent(JTable table, Object obj, boolean isSelected, int row, int column){
			// A new button is built for each edit and gets two listeners: one ends editing, the
			// other runs the row's button action. The placeholder label is replaced whenever the
			// cell holds a Button.
			JButton button = new JButton("haha");
			button.addActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent arg0){
					fireEditingStopped();
				}
			});
			Object o = getRow(row).getCol(column);
			editedObj = o;
			if( o instanceof SectionRow.Button){
				SectionRow.Button b = (SectionRow.Button)o;
				button.setText( b.label );
				button.setEnabled( b.isEnabled(table, row, column) );
				button.addActionListener( b.getActionListener() );
			}
			return button;
		}
		/**
		 * The returned Button goes to setValueAt, which drops every column from 7 up.
		 */
		public Object getCellEditorValue(){
			return editedObj;
		}
	}

	ButtonTableCellRenderer buttonRend = new ButtonTableCellRenderer();

	public SectionRow selectedRow;

	/**
	 * The model starts with one row, whose DatData is replaced with a fresh one that is then
	 * filled with empty rows.
	 */
	public SecData(){
		columnNames.add("Edit");
		columnNames.add("Nickname");
		columnNames.add("Section Name");
		columnNames.add("Unit");
		columnNames.add("WD");
		columnNames.add("Height RT");
		columnNames.add("Abundance");
		columnNames.add("Sort Depth");
		columnNames.add("Sort Depth");
		columnNames.add("Reorder");
		columnNames.add("Reorder");
		columnNames.add("");

		selectedRow = new SectionRow();

		data.add(selectedRow);
		selectedRow.datData = new DatData(selectedRow);
		selectedRow.datData.makeEmptyRows();
	}

	/**
	 * Adds the row at the end, makes it the selected row, and passes it to displayDat; emptyRows
	 * decides whether its depth table starts with empty rows.
	 */
	public SectionRow createNewWell(boolean emptyRows){
		selectedRow = new SectionRow();
		data.add(selectedRow);
		selectedRow.datData = new DatData(selectedRow);
		if(emptyRows){
			selectedRow.datData.makeEmptyRows();
		}
		displayDat( selectedRow );
		return selectedRow;
	}

	public void clear(){
		data.removeAllElements();
		fireTableDataChanged();
		displayDat(null);
	}

	/**
	 * Each case matches the cell type stored at that position in a SectionRow, which lets JTable
	 * choose a renderer or editor by class.
	 */
	public Class getColumnClass(int c){
		switch(c){
			case 0:
				return SectionRow.DisplayMe.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return Unit.class;
			case 4:
				return Float.class;
			case 5:
				return Float.class;
			case 6:
				return AbundanceType.class;
			case 7:
				return SectionRow.Button.class;
			case 8:
				return SectionRow.Button.class;
			case 9:
				return SectionRow.Button.class;
			case 10:
				return SectionRow.Button.class;
			case 11:
				return SectionRow.Button.class;
			default:
				return Object.class;
		}
	}

	protected void displayDat(SectionRow row){
	}

	/**
	 * Needs at least one row; after clear, the get call throws.
	 */
	public DatData getFirstDat(){
		return ((SectionRow)data.get(0)).datData;
	}

	public SectionRow getSelectedRow(){
		return selectedRow;
	}

	public void fireAbundanceTypeChanged(){
	}

	/**
	 * A row added here does not become selectedRow and fires no table event.
	 */
	public SectionRow getRow(String name, boolean create){
		Iterator iter = data.iterator();
		while(iter.hasNext()){
			SectionRow row = (SectionRow)iter.next();
			// Names match ignoring case and surrounding spaces; with create
			// set, an unmatched name adds a new row.
			if(row.getName().trim().compareToIgnoreCase( name.trim() ) == 0){
				return row;
			}
		}
		if(create){
			SectionRow row = new SectionRow();
			row.setName( name );
			data.add(row);
			return row;
		}
		return null;
	}

	public void setValueAt(Object value, int row, int col){
		if(col == 3 && value instanceof String){
			String s = value.toString();
			Unit newUnit;
			if(s.compareToIgnoreCase("feet") == 0){
				newUnit = new Unit('f');
			}else{
				newUnit = new Unit('m');
			}
			value = newUnit;
			// Depths are rescaled only when the unit really changes. Example: a meters row with
			// depth 100 switched to "feet" is multiplied by 3.28084 to 328.084. Any text other
			// than "feet" means meters, and the Unit is then stored through the branch at the end.
			if(newUnit.getUnit() != ((SectionRow)getRow(row)).getUnit().charAt(0)){
				if(newUnit.getUnit() == 'm'){
					((SectionRow)getRow(row)).datData.multiplyDepths(0.3048f);
				}else{
					((SectionRow)getRow(row)).datData.multiplyDepths(3.28084f);
				}
			}
		}
		if(col == 6){
			SectionRow secrow = (SectionRow)getRow(row);
			// Text other than "absolute" gives relative. The value is stored before the row's
			// DatData and this model are told of the change, and returning early skips the general
			// store below.
			if(value.toString().compareToIgnoreCase("absolute") == 0){
				value = new AbundanceType( ABSOLUTE );
			}else{
				value = new AbundanceType( RELATIVE );
			}
			super.setValueAt(value, row, col);
			secrow.datData.fireAbundanceTypeChanged();
			fireAbundanceTypeChanged();
			return;
		}
		// Edits to column 0 and to button columns 7 to 11 come back as the cell objects themselves
		// and are dropped here.
		if(col != 0 && col < 7){
			super.setValueAt(value, row, col);
		}
	}
}
