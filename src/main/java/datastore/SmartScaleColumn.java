package datastore;

import gui.Settings;
import gui.settings.SelectedTimes;
import gui.settings.TimesPanel;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Holds the depth range of the first "Facies" block column under a root and the tick values for a
 * scale drawn beside it; scaleArray stays null until createSmartScale runs.
 */
public class SmartScaleColumn {
	public String  fcID = null;
	public Unit    fcUnit = null;
	public double  fcTop = 0.0;
	public double  fcBase = 0.0;
	public int[]   scaleArray = null;
	
	//builds a new SmartScaleColumn from the facies column found under root
	public SmartScaleColumn setSmartColumn(RootColumn root, TimesPanel yTimes, Settings settings, Datastore ds) {
		SmartScaleColumn smartScaleCol = new SmartScaleColumn( );
		
		SelectedTimes sT = new SelectedTimes(yTimes,true);		
		Settings setting = Settings.getReadOnlySettings(ds, yTimes.unit, sT, null);
		
		getFaciesColumnDepthRange( root, setting, smartScaleCol);
		createSmartScale( smartScaleCol);
		
		return smartScaleCol;
	}
	
	//goes through DrawingData to find top and base of column
	private void getFaciesColumnDepthRange( RootColumn  rootCol, Settings settings, SmartScaleColumn smartScale) {

		BlockSeriesMetaColumn bsmCol = null;
		Object col;
		
		Enumeration e = rootCol.preorderEnumeration();
		double curBase = settings.baseAge;
		
		while(e.hasMoreElements()) {
			col = e.nextElement();
			if (!(col instanceof BlockSeriesMetaColumn)) continue;
			bsmCol = (BlockSeriesMetaColumn)col;
			// Reference comparison, so this matches only when PATTERN_TITLE is the same String
			// instance as the literal.
			if (bsmCol.PATTERN_TITLE == "Facies") break;
			bsmCol = null;
		}
		
		if (bsmCol == null) {
			return;
		}
		
		// Keeps the part of the id after the first colon; with no colon, indexOf gives -1 and the
		// whole id is kept.
		smartScale.fcID = bsmCol.id.substring(bsmCol.id.indexOf(":")+1);
		smartScale.fcUnit = bsmCol.unit;
		Iterator iter = bsmCol.getDrawingData();
		// Assumes at least one datapoint; an empty iterator throws here.
		Datapoint tempDP = (Datapoint)iter.next();
		if (tempDP.breaker) {
			// A leading breaker marks where the column begins, so its base age becomes the top;
			// otherwise the top is the view's top age.
			smartScale.fcTop = tempDP.baseAge;
		} else {
			smartScale.fcTop = settings.topAge;
		}
		// The last datapoint's base age becomes the column base; with a single datapoint the base
		// stays settings.baseAge.
		while (iter.hasNext()) {
			tempDP = (Datapoint)iter.next();
			curBase = tempDP.baseAge;
		}
		smartScale.fcBase = curBase;
	}
	
	/**
	 * Tries divisions 1,2,5 then 10,20,50 and so on until the range splits into 30 to 40 ticks.
	 * Example: range 180 gives 180, 90, 36 ticks, so division 5 with 37 values.
	 */
	private void createSmartScale(SmartScaleColumn smartScaleCol) {
		
		int prevNum = 0;
		int currNum = 0;
		int prevDiv = 0;
		int[] division = {1,2,5}; //possible ticks on scale
		
		while (true) {						
			for (int i = 0; i < division.length ; i++) {

				// The range is truncated to int before dividing, so fractional depths are dropped.
				currNum = ((int)(smartScaleCol.fcBase-smartScaleCol.fcTop))/division[i];
				
				/*if the number of ticks is between 30 and 40*/
				if ((currNum >= 30) && (currNum <= 40)) {
					createScaleArray( division[i], currNum+1, smartScaleCol );
					return;
				}
				/*If the current number is less than 30 but previous was over 40*/	
				if (prevNum > 40 && currNum < 30 ) {
					createScaleArray( prevDiv, (prevNum+1), smartScaleCol);
					return;
				}				
				
				//range too small for any division: one tick per unit
				if (prevNum == 0 && currNum == 0) {
					createScaleArray(1, (int)(smartScaleCol.fcBase-smartScaleCol.fcTop+1), smartScaleCol);
					return;
				}
				
				prevNum=currNum;
				prevDiv=division[i];

			}//end for loop
			
			/*Ended for loop without finding appropriate scale interval*/
			/*multiply each value in division array by 10*/
			for (int j = 0; j < division.length ; j++) {
				division[j] *= 10;
			}
		}
	}
	
	private void createScaleArray(int division, int num, SmartScaleColumn ssCol) {
		//creates array to describe scale on left of facies column
		
		int start;
		
		// Example: division 50, top 1234 gives smartValue 5, one trailing zero, two division
		// digits and four top digits.
		ScaleInfo scaleInfo = getScaleInfo(division, (int)ssCol.fcTop);

		ssCol.scaleArray = new int[num];
		
		/** First put the Top into the array if the division has trailing
		  * zeros and the Top has more digits than the division */
		if (scaleInfo.numZeroDivision != 0 && ((scaleInfo.numDigitTop - scaleInfo.numDigitDivision) > 0)) {
			String str = Integer.toString((int)ssCol.fcTop).substring(0,scaleInfo.numDigitTop-scaleInfo.numDigitDivision);
			if (str.length() == 0 ) str = "0";
			// Continuing that example: "12" times 100 plus 5 times 10 gives a first tick of 1250.
			start = Integer.parseInt(str)*(int)Math.pow(10,scaleInfo.numDigitDivision) + (scaleInfo.smartValue*(int)Math.pow(10,scaleInfo.numZeroDivision));
			ssCol.scaleArray[0] = start;
		} else {
			//start at the negated base when top lies above base
			if (-1*ssCol.fcTop > -1*ssCol.fcBase) { 
				int myStarter = (int)ssCol.fcBase*-1;
				ssCol.scaleArray[0] = myStarter;
			} else {
			    ssCol.scaleArray[0] = 0;
			}
		}
		/*put the rest of the stuff to the array*/
		for (int i = 1; i < num; i++) {
			ssCol.scaleArray[i] = (int)(ssCol.scaleArray[i-1]+division);
		}
	}
	
	// holds the several values computed by getScaleInfo
	private class ScaleInfo {
	    private int numZeroDivision = 0;
	    private int numDigitDivision = 0;
	    private int numDigitTop = 0;
	    private int smartValue = 0;
	}

	private ScaleInfo getScaleInfo (int divValue, int rangeValue) {
		ScaleInfo scaleInfo = new ScaleInfo(); 

		/*getting smart value*/
		scaleInfo.smartValue = findSmartValue(divValue, rangeValue);	
	
		/*getting scaleInfo.numZeroDivision */
		while (divValue > 0  && (divValue%10) == 0) {
			scaleInfo.numZeroDivision++;
			divValue/=10;
		}

		/*getting scaleInfo.numDigitDivision */
		scaleInfo.numDigitDivision = scaleInfo.numZeroDivision + 1;
	
		/*getting scaleInfo.numDigitTop */
		while (rangeValue > 0) {
			rangeValue/=10;
			scaleInfo.numDigitTop++;
		}

		return scaleInfo;
	}

	/**
	 * Rounds the digit of rangeValue at the division's leading digit up to a multiple of that
	 * digit. Example: division 20 and range 37 look at digit 3 and return 4.
	 */
	private int findSmartValue (int divValue, int rangeValue) {
		/*count the trailing 0's of the division value and reduce it to its leading digit*/
		int num = 0;
		while (divValue > 0) {
		    if ((divValue % 10) != 0) {
			divValue %= 10;
			break;
		    }
		    divValue /= 10;
		    num++;
		}

		/*take the digit of rangeValue at the position of the division's leading digit*/
		for (; num > 0; num--) {
		    rangeValue /= 10;
		    if (num == 1) {
			rangeValue %= 10;
			break;
		    }
		}

		if (divValue == 2) {
		    switch(rangeValue) {
		    case 0: return 0;
		    case 1:
		    case 2: return 2;
		    case 3:
		    case 4: return 4;
		    case 5:
		    case 6: return 6;
		    case 7:
		    case 8: return 8;
		    case 9: return 10;
		    }
		} else if (divValue == 5) {
		    switch(rangeValue) {
		    case 0:
		    case 1:
		    case 2: return 0;
		    case 3:
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		    case 8: return 5;
		    case 9: return 10;
		    }
		} else {
		    return rangeValue;
		}
		// Only reached when the digit is out of 0 to 9, such as a negative range; returns the zero
		// count instead.
		return num;
	}	
	
}
