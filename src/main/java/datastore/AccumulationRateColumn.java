/*
 * Builds an accumulation-rate column from a crossplot's age-depth points. Each adjacent pair of
 * points gives one entry: the midpoint depth and the depth change per age change. Rates are capped
 * at ten times the median. The result is a new column, not this instance.
 */
package datastore;

import gui.crossplot.Crossplot;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AccumulationRateColumn
{
	public class AccumulationRatePair {
		public double depth, rate;
		
		public AccumulationRatePair(double depth, double rate) {
			this.depth = depth;
			this.rate = rate;
		}
	}
	
	
	public int min = 0, max = 0;
	public AccumulationRatePair[] accuPair = null;
	
	public AccumulationRateColumn setAccuRateCol(Crossplot cp) {

		
		AccumulationRateColumn accCol = new AccumulationRateColumn();
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		
		// There is one entry per adjacent pair, so three points give two entries. With one point
		// the array is empty and the median lookup in limitRate throws.
		accCol.accuPair = new AccumulationRatePair[cp.age_depth_models.size() - 1];
		List rateList = new ArrayList( accCol.accuPair.length );
		double rate, depth, depth_diff, age_diff;
		
		for (int i = 1; i < cp.age_depth_models.size(); i++) {
			depth = (cp.age_depth_models.get(i).depth + 
					cp.age_depth_models.get(i-1).depth) / 2.0;
			depth_diff = Math.abs(cp.age_depth_models.get(i).depth -
					cp.age_depth_models.get(i-1).depth);
			// Equal depths are treated as 0.1 apart, so the rate does not come out as zero.
			if (depth_diff == 0.0) {
				depth_diff = 0.1;
			}
			age_diff = Math.abs(cp.age_depth_models.get(i).age -
					cp.age_depth_models.get(i-1).age);
			
			// Rates are rounded to one decimal, so 3/2.1 gives "1.4". Grouping commas are
			// stripped, so "1,234.5" parses as 1234.5.
			rate = Double.parseDouble(df.format(depth_diff / age_diff).replaceAll(",",""));

			accCol.accuPair[i-1] = new AccumulationRatePair(depth, rate);
			rateList.add(new Double(rate));
		}
		
		Collections.sort(rateList);
		//limit rates by limitRate method 
		limitRate(rateList,accCol);
		
		accCol.min = 0;
		// This uses the largest rate from the sorted list, which limitRate does not cap. For
		// example, 4.3 gives max 5.
		accCol.max = (int)((Double)rateList.get(accCol.accuPair.length - 1) + 1);
		return accCol;
	}
	
	// Caps every rate at ten times the median rate.
	private void limitRate(List rateList, AccumulationRateColumn accCol) {
		// Sorted rates 1, 2, 9 give a median of 2 and a cap of 20.
		double median = ((Double)rateList.get(accCol.accuPair.length / 2)).doubleValue();
		double median_ten = median * 10;
		
		for (int i = 0; i < accCol.accuPair.length; i++) {
			if (accCol.accuPair[i].rate > median_ten) {
				accCol.accuPair[i].rate = median * 10;
			}
		}
		
		
	}
}
