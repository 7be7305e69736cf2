package gui.settings;

import datastore.Datapoint;
import datastore.Unit;

import gui.TSCreator;

import util.NumberUtils;
import util.Util;

/** A simple struct for returning the top and base ages in a timespan, a error message (if invalid input) and a boolean indicating whether this timespan is valid or not.
 */
public class SelectedTimes {
	public double topAge=0;
	public double baseAge=0;
	public double vertScale = 1;
	/** If true, columns which do not have data on the selected time interval are grayed out and not drawn. */
	public boolean skipEmptyColumns = true;
	public boolean isValid = false;
	public String error = "";

	/**
	 * Commas are treated as decimal points, so "2,5" reads as 2.5.
	 */
	public static double getVertScale(TimesPanel tp) {
		String vertScale;
		String s = tp.unitsPerMaTF.getText();
		if(s.contains(","))
			vertScale = s.replace(",",".");
		else
			vertScale = s;
		
		return Util.parseDouble(vertScale, 1);
	}
	
	/**
	 * NaN ages make every order comparison false, so checkIsValid does not reject the top/base
	 * order of an object built here.
	 */
	public SelectedTimes() { topAge = Double.NaN; baseAge = Double.NaN; }
	/** Creates a SelectedTimes struct, and initializes it's value by calling setToTP.*/
	public SelectedTimes(TimesPanel tp, boolean updateTexts) {
		setToTP(tp, updateTexts);
	}
	/** Sets the values of this struct to the current settings in the Time Panel. Text fields without focus
	 * are synchronized with the updated information (unless they contain commas, which are kept as typed).*/
	public final void setToTP(TimesPanel tp, boolean updateTexts) {
		// Starts valid; each failed check below sets it false and overwrites error, so the message
		// from the last failed check is the one kept.
		isValid = true;
		
		// When TSCreator.autoGenOptions is set, the panel is not read and topAge keeps its
		// previous value.
		if(TSCreator.autoGenOptions == null) {
			if(tp.topStageRadio.isSelected()) {
				Datapoint p = (Datapoint)tp.topStage.getSelectedItem();
				if(p == null) {
					isValid = false;
					error = "Unable to get top age from combo box.";
				}
				else
					topAge = p.baseAge;
			}
			else if(tp.topMYRadio.isSelected()) {
				String s = tp.topMY.getText();
				String newTop;
				if(s.contains(","))
					newTop = s.replace(",",".");
				else
					newTop = s;
				try {
					topAge = Double.parseDouble(newTop);
				}
				catch(NumberFormatException e) {
					isValid = false;
					if(newTop.length() == 0)
						error = "Top age not specified.";
					else
						error = "Top age is invalid.";
				}
				// The field is rewritten only when it lacks focus, so typing is not disturbed;
				// "1,5" stays as typed, while "1.50" becomes "1.5".
				if(!tp.topMY.hasFocus()) {
					if(s.contains(","))
						tp.topMY.setText(s);
					else {
						tp.topMY.setText(new Double(topAge).toString());
					}
				}
			}
			else if(TSCreator.autoSaveFile == null) {
				isValid = false;
				error = "Top age not specified.";
			}
		}
		
		if(TSCreator.autoGenOptions == null) {
			if(tp.baseStageRadio.isSelected()) {
				Datapoint p = (Datapoint)tp.baseStage.getSelectedItem();
				if(p == null) {
					isValid = false;
					error = "Unable to get base age from combo box.";
				}
				else
					baseAge = p.baseAge;
			}
			else if(tp.baseMYRadio.isSelected()) {
				String newBase;
				String s = tp.baseMY.getText();
				if(s.contains(","))
					newBase = s.replace(",",".");
				else
					newBase = s;
				try {
					baseAge = Double.parseDouble(newBase);
				}
				catch(NumberFormatException e) {
					isValid = false;
					if(newBase.length() == 0)
						error = "Base age not specified.";
					else
						error = "Base age is invalid.";
				}
				if(!tp.baseMY.hasFocus()) {
					if(s.contains(","))
						tp.baseMY.setText(s);
					else {
						tp.baseMY.setText(new Double(baseAge).toString());
					}
				}
			}
			else if(TSCreator.autoSaveFile == null) {
				isValid = false;
				error = "Base age not specified.";
			}
		}
		
		// For negated units ages count the other way. Non-negated: top 0, base 65 is valid, but
		// top 65, base 0 is not.
		if( (! tp.unit.isNegated() && topAge > baseAge) || (tp.unit.isNegated() && topAge < baseAge) ) {
			isValid = false;
			error = "Base age must be older than top age!";
		}
		
		skipEmptyColumns = tp.skipEmptyColumnsCheck.isSelected();
		
		String s = tp.unitsPerMaTF.getText();
		String newvertScale;
		if(s.contains(","))
			newvertScale = s.replace(",",".");
		else
			newvertScale = s;
		
		vertScale = Util.parseDouble(newvertScale, vertScale);

		// Below 0.001 the scale is clamped to 0.001 and also marked invalid, so a caller that
		// ignores isValid still gets a usable scale.
		if(vertScale < 0.001) {
			isValid = false;
			error = "vertical scale must be equal to or larger than 0.001!";
			vertScale = 0.001;
		}

		if(!tp.unitsPerMaTF.hasFocus()) {
			if(s.contains(","))
				tp.unitsPerMaTF.setText(s);
			else {
				tp.unitsPerMaTF.setText(NumberUtils.formatDouble(vertScale));
			}
		}
	}
	
	/**
	 * Rechecks only the age order and the scale sign on the stored values, without reading the
	 * panel.
	 */
	public boolean checkIsValid(Unit u) {
		isValid = true;
		
		if( (! u.isNegated() && topAge > baseAge) || (u.isNegated() && (topAge < baseAge)) ) {
			isValid = false;
			error = "Base age must be older than top age!";
		}
		if(vertScale<=0) {
			isValid = false;
			error = "vertical scale must be a positive number!";
		}
		return isValid;
	}
}
