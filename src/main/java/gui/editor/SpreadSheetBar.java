/*
 * Shows and edits the value of one table cell at a time. setValue binds the bar to a sheet, a
 * model and a cell, and remembers that cell's value. Actions from the text field write its text
 * back into the bound model, while Cancel puts the remembered value back in both the field and the
 * model. clear unbinds the bar and disables its controls.
 */
package gui.editor;

import gui.ModifyTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import path.ResPath;

import util.FileUtils;

/**
 * A bar for editing a single spreadsheet cell.
 */

public class SpreadSheetBar extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;

	JButton bAccept, bCancel, bEqual;
	ModifyTextField tText;
	
	SpreadSheet sheet = null;
	SpreadSheetTableModel dm = null;
	
	/**
	 * Cell last given to setValue; clear leaves these untouched, so writes rely on the null check
	 * on dm instead.
	 */
	int row, col;
	
	/**
	 * Cell value at bind time, which Cancel restores even after the text field has already written
	 * new text into the model.
	 */
	Object originalValue = null;
	
	public SpreadSheetBar(){
		setLayout(new BorderLayout());
		
		tText = new ModifyTextField(true, true);
		add(tText, BorderLayout.CENTER);
		tText.addActionListener(this);
		
		JToolBar buttons = new JToolBar(JToolBar.HORIZONTAL);
		bAccept = new JButton(FileUtils.getImageIcon(ResPath.getPath("icons.checkmark")));
		bCancel = new JButton(FileUtils.getImageIcon(ResPath.getPath("icons.x")));
		bEqual = new JButton(FileUtils.getImageIcon(ResPath.getPath("icons.fx")));
		
		bAccept.setToolTipText("Accept new text");
		bCancel.setToolTipText("Cancel any changes to text");
		bEqual.setToolTipText("Make cell dependent on another cell");
		
		bAccept.addActionListener(this);
		bCancel.addActionListener(this);
		bEqual.addActionListener(this);
		
		buttons.add(bAccept);
		buttons.add(bCancel);
		buttons.setFloatable(false);
		buttons.setBorder(null);
		
		tText.setDefaultButton(bAccept);
		
		add(buttons, BorderLayout.WEST);
		
		// Starts disabled and unbound until a sheet calls setValue.
		clear();
	}
	
	/**
	 * Clear the bar of any data.
	 */
	public final void clear(){
		bAccept.setEnabled(false);
		bCancel.setEnabled(false);
		bEqual.setEnabled(false);
		tText.setText(null);
		tText.setEnabled(false);
		
		sheet = null;
		dm = null;
	}
	
	public void setValue(SpreadSheet sheet, SpreadSheetTableModel dm, int row, int col){
		// A negative index, such as the -1 lead index when nothing is selected, unbinds the bar
		// instead of reading the model.
		if (row < 0 || col < 0){
			clear();
			return;
		}
		
		this.sheet = sheet;
		this.dm = dm;
		
		this.row = row;
		this.col = col;
		
		//Enable appropriate components
		bAccept.setEnabled(true);
		bCancel.setEnabled(true);
		bEqual.setEnabled(false);
		tText.setEnabled(true);
		
		Object value = dm.getValueAt(row, col);
		String text = null;
		if (value != null){
			text = value.toString();
		}
		
		// Kept as the original object rather than its text, so Cancel restores the cell's original
		// type.
		this.originalValue = value;
		
		tText.setText(text);
		
	}

	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == tText){
			//Value was entered in text field, set it on data model as text, NOT object
			String text = tText.getText();
			if (dm != null){
				// The model receives a String even if the cell held some other type.
				dm.setValueAt(text, row, col);
			}
		}
		else if (source == bAccept){
			// Accept writes nothing itself; it only returns focus to the table.
			if (sheet != null) sheet.requestFocus();
		}
		else if (source == bCancel){
			//Restore original value and set it
			String text = null;
			if (this.originalValue != null){
				text = this.originalValue.toString();
			}
			tText.setText(text);
			if (dm != null){
				dm.setValueAt(this.originalValue, row, col);
			}
			if (sheet != null) sheet.requestFocus();
		}
		else if (source == bEqual){}
	}
}
