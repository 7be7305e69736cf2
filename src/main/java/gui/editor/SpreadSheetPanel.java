package gui.editor;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Wraps a spreadsheet into a single element with an edit bar
 */
public class SpreadSheetPanel extends JPanel{
	
	private static final long serialVersionUID = 1L;
	SpreadSheet sheet;
	SpreadSheetBar bar;

	/**
	 * Creates panel with spreadsheet and bar
	 */
	public SpreadSheetPanel(SpreadSheet containedSheet){
		this.setLayout(new BorderLayout());
		sheet = containedSheet;
		bar = new SpreadSheetBar();
		
		add(new JScrollPane(sheet), BorderLayout.CENTER);
		add(bar, BorderLayout.NORTH);
		// The bar is attached last, once built, so it shows the sheet's current working cell.
		sheet.setSpreadSheetBar(bar);
	}
	
}
