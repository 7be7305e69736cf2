/*
 * Computes sliding-window statistics over a time series given as parallel time and value arrays,
 * plus slopes between neighbouring samples. rollApply counts windows with numWindows and hands the
 * arrays to one window routine chosen by a mode code. Each routine returns a two-row array: row 0
 * holds the per-window result and row 1 the time it is reported at. All window routines share one
 * schedule: a window covers [start, end), end advances by the slide and is clamped to the last
 * time, and start trails so the width stays within windowSize. The scans expect times in ascending
 * order and at least one sample.
 */
package gui.datamining;

import datastore.Datapoint;

import java.util.ArrayList;
import java.util.SortedSet;

//TODO: putting frequency into its own mode rather than window


public class RollApply {

	/**
	 * Mode codes: 0 counts samples, 1 takes the minimum, 2 the maximum, 3 the mean and 4 a
	 * least-squares slope; any other code returns an all-zero 2 x windows array. Mode 4 recounts
	 * its windows itself.
	 */
	public static double[][] rollApply(double[] t, double[] d, double windowSize, double windowSlide, int i) {
		int windows = numWindows(t,windowSlide);
		double[][] dataOut = new double[2][windows];
		if(i == 0) {
			dataOut = frequency(t, windows, windowSize, windowSlide);
		}else if(i == 1) {
			dataOut = minimum(t,d,windows, windowSize, windowSlide);
		}else if(i == 2) {
			dataOut = maximum(t,d,windows, windowSize, windowSlide);
		}else if(i == 3) {
			dataOut = average(t,d,windows, windowSize, windowSlide);
		}else if(i == 4) {
			dataOut = rateOfChange(t, d, windowSize, windowSlide);
		}

		return dataOut;

	}

	//This is the frequency OF AN EVENT, perhaps another mode should be created for this
	public static double[][] frequency_event(double[] t, SortedSet<Datapoint> d, int i, int windows,double windowSize, double windowSlide) {
		// Uses the same schedule as frequency, but a sample is counted only when i is 0, and every
		// window, the first included, is reported at its midpoint.
		double[][] freqResult = new double[2][windows];
		int k = 0;
		double start = t[0];
		double end = t[0] + windowSlide;
		int count = 0;
		for(int windowCounter = 0; windowCounter < windows; windowCounter ++) {

			// k is reset to 0 after every window, so each window rescans from the first sample to
			// skip those before start.
			while(t[k] < start) {
				k++;
			}
			while(k<t.length && t[k] < end) {
				if(i == 0) {//currently hard coded for counting
					count++;

				}
				k++;
			}

			// The scan's upper bound is exclusive, so once end is clamped to the last time, that
			// last sample is counted here.
			if(end == t[t.length-1]){
				if(i == 0) {//currently hard coded for counting
					count++;

				}

			}
			k=0;
			freqResult[0][windowCounter] = count;
			freqResult[1][windowCounter] = (start + end) / 2;
			count = 0;

			if(end + windowSlide < t[t.length-1]) {
				end = end + windowSlide;
			}else {
				end = t[t.length-1];
			}
			//If window jumps past end
			if(end - start > windowSize) {
				start = end - windowSize;
			}else if(end == t[t.length-1]) {
				start = start + windowSlide;
			}
		}

		return freqResult;
	}

		public static double[][] frequency(double[] t,int windows,double windowSize, double windowSlide) {
			double[][] freqResult = new double[2][windows];
			int k = 0;
			double start = t[0];
			double end = t[0] + windowSlide;
			int count = 0;
			for(int windowCounter = 0; windowCounter < windows; windowCounter ++) {

				while(t[k] < start) {
					k++;
				}
				while(k<t.length && t[k] < end) {
					count++;
					k++;
				}


				if(end == t[t.length-1]){
							count++;

				}


				k=0;
				freqResult[0][windowCounter] = count;
				// The first window is reported at the first sample time, not at its midpoint.
				if(windowCounter == 0) {

					freqResult[1][windowCounter] = t[0];
				}else{
					freqResult[1][windowCounter] = (start + end) / 2;
				}
				count = 0;

				// Example with t = {0,1,2,3,4}, slide 2, size 2: window 0 is [0,2), count 2 at
				// time 0; end+2 is not below 4, so end clamps to 4; the width 4 exceeds 2, so
				// start becomes 2; window 1 is [2,4) plus the endpoint, count 3 at time 3.
				if(end + windowSlide < t[t.length-1]) {
					end = end + windowSlide;
				}else {
					end = t[t.length-1];
				}

				//If window jumps past end
				if(end - start > windowSize) {
					// Start follows end to keep the width at windowSize; if the width already fits
					// and end sits at the last time, start still moves on by the slide, so
					// trailing windows shrink.
					start = end - windowSize;
				}else if(end == t[t.length-1]) {
					start = start + windowSlide;
				}
			}

			return freqResult;
		}
		//Not SortedSet for now

		//TODO: Doesnt work when t_len/slide < window  or smh like that
		public static double[][] minimum(double[] t,double[] d,int windows,double windowSize, double windowSlide) {
			double[][] minResult = new double[2][windows];
			int k = 0;
			double start = t[0];
			double end = t[0] + windowSlide;
			double minimum = 0;
			for(int windowCounter = 0; windowCounter < windows; windowCounter ++) {

				while(t[k] < start) {
					k++;
				}
				// The running minimum is seeded with the first sample at or after start, so a
				// window with no sample before end reports that later sample's value.
				minimum = d[k];
				while(k<t.length && t[k] < end) {
					if (minimum > d[k]) {
						minimum  = d[k];
					}


					// This endpoint check sits inside the scan, so the last sample is weighed only
					// when the window holds at least one sample of its own.
					if(end == t[t.length-1] && (minimum>d[d.length-1])){
								minimum = d[d.length-1];
					}
					k++;
				}
				k=0;

				minResult[0][windowCounter] = minimum ;
				if(windowCounter == 0) {

					minResult[1][windowCounter] = t[0];
				}else{
					minResult[1][windowCounter] = (start + end) / 2;
				}


				if(end + windowSlide < t[t.length-1]) {
					end = end + windowSlide;
				}else {
					end = t[t.length-1];
				}

				//If window jumps past end
				if(end - start > windowSize) {
					start = end - windowSize;
				}else if(end == t[t.length-1]) {
					start = start + windowSlide;
				}
			}

			return minResult;
		}

		//TODO: Doesnt work when t_len/slide < window  or smh like that
		public static double[][] maximum(double[] t,double[] d,int windows, double windowSize, double windowSlide) {
			double[][] maxResult = new double[2][windows];
			int k = 0;
			double start = t[0];
			double end = t[0] + windowSlide;
			double maximum = 0;
			for(int windowCounter = 0; windowCounter < windows; windowCounter ++) {

				while(t[k] < start) {
					k++;
				}
				// Mirrors minimum with the comparisons reversed, including the seed from the first
				// sample at or after start.
				maximum = d[k];
				while(k<t.length && t[k] < end) {
					if (maximum < d[k]) {
						maximum  = d[k];
					}


					// As in minimum, the last sample joins only through this check inside the
					// scan, since the strict bound leaves it out.
					if(end == t[t.length-1] && (maximum<d[d.length-1])){
								maximum = d[d.length-1];
					}
					k++;
				}
				k=0;

				maxResult[0][windowCounter] = maximum ;
				if(windowCounter == 0) {

					maxResult[1][windowCounter] = t[0];
				}else{
					maxResult[1][windowCounter] = (start + end) / 2;
				}


				if(end + windowSlide < t[t.length-1]) {
					end = end + windowSlide;
				}else {
					end = t[t.length-1];
				}

				//If window jumps past end
				if(end - start > windowSize) {
					start = end - windowSize;
				}else if(end == t[t.length-1]) {
					start = start + windowSlide;
				}
			}

			return maxResult;
		}





		//Not SortedSet for now
		//TODO: Doesnt work when t_len/slide < window  or smh like that
		public static double[][] average(double[] t,double[] d,int windows, double windowSize, double windowSlide) {
			double[][] avgResult = new double[2][windows];
			int k = 0;
			double start = t[0];
			double end = t[0] + windowSlide;
			double sum = 0;
			int count = 0;
			for(int windowCounter = 0; windowCounter < windows; windowCounter ++) {

				while(t[k] < start) {
					k++;
				}
				while(k<t.length && t[k] < end) {
					sum = sum + d[k];
					count++;
					k++;
				}


				// The last sample joins both the sum and the count when end has been clamped to
				// it.
				if(end == t[t.length-1]){
							sum = sum + d[d.length-1];
							count++;
				}


				k=0;
				// A window with no samples leaves both its value and its time at 0.
				if(count != 0) {
					avgResult[0][windowCounter] = sum / count ;
					if(windowCounter == 0) {
						avgResult[1][windowCounter] = t[0];
					}else{
						avgResult[1][windowCounter] = (start + end) / 2;
					}
				}
				sum = 0;
				count = 0;

				//If end will be in next window
				if(end + windowSlide < t[t.length-1]) {
					end = end + windowSlide;
				}else {
					end = t[t.length-1];
				}

				//If window jumps past end
				if(end - start > windowSize) {
					start = end - windowSize;
				}else if(end == t[t.length-1]) {
					start = start + windowSlide;
				}
			}

			return avgResult;
		}






	public static double[][] RatesOfChange2(double[] time,double[] data) {
		ArrayList<Double> Rates_of_Change = new ArrayList<>();
		ArrayList<Double> newTime = new ArrayList<>();

		// res carries the previous step's rate into the equal-time branch; at i = 0 it is always
		// replaced before being stored.
		double res = Integer.MIN_VALUE;

		for (int i = 0; i < data.length-1; i++) {
			if(time[i+1] != time[i]) { //Checking for discontinuity
					res = Slope(data[i+1], data[i], time[i+1],time[i]);
					Rates_of_Change.add(res);
			}else{
				// Example: time {0,1,1}, data {0,2,5} gives 2 at i = 0; at i = 1 the times match,
				// so the slope across i-1 and i+1 is 5, which beats 2 and is stored.
				if(i > 0 &&  time[i+1] != time[i-1]) {
					double r= Slope(data[i+1], data[i-1], time[i+1],time[i-1]);
					if(Math.abs(r) > Math.abs(res)) {
						res = r;
					}
				}
				else {
					res = 0;
				}

				Rates_of_Change.add(res);

			}

			// Each rate is reported at the midpoint of its two sample times.
			newTime.add((time[i+1] + time[i]) / 2);
		}
		// The array has one column more than there are rates, so its last column stays at 0.
		double[][] result = new double[2][Rates_of_Change.size()+1];
		for(int i = 0; i<Rates_of_Change.size();i++) {
			result[0][i] = Rates_of_Change.get(i);
			result[1][i] = newTime.get(i);
		}


		return result;

	}




	public static double[][] RatesOfChange(double[] time, double[] data){
		ArrayList<Double> Rates_of_Change= new ArrayList<>(); // make an arraylist of double for rates of change
		ArrayList<Double> newTime = new ArrayList<>();

		for (int i = 0; i < data.length-1; i++) {
			// Equal neighbouring times give 0 here, because Slope returns 0 for them.
			double result = Slope(data[i+1], data[i], time[i+1],time[i]);
			Rates_of_Change.add(result);
			double t = (time[i+1] + time[i]) / 2;
			newTime.add(t);
		}
		// As in RatesOfChange2, the extra final column is left at 0.
		double[][] result = new double[2][Rates_of_Change.size()+1];
		for(int i = 0; i<Rates_of_Change.size();i++) {
			result[0][i] = Rates_of_Change.get(i);
			result[1][i] = newTime.get(i);
		}


		return result;
	}


	/**
	 * Returns 0 and prints a message when the x values match, so callers get the same result as
	 * for a flat segment.
	 */
	public static double Slope(double y2, double y1, double x2, double x1) {
	    if (x2 != x1) {

	        double result = (y2-y1) / (x2-x1);
	        return result;
	    } else {
	        System.out.println("Error: Undefined");
	        return 0; //or throw an exception?
	    }

	}
	/**
	 * Fits a least-squares line to the samples of each window and stores the negated slope, on the
	 * same window schedule as the other modes.
	 */
	public static double[][] rateOfChange(double[] t,double[] d,double windowSize, double windowSlide) {
		int windows = numWindows(t,windowSlide);
		double[][] rateOfChange = new double [2][windows];
		int windowCounter = 0;
		int k = 0;
		double start = t[0];
		double end = t[0] + windowSlide;
		double sumT = 0, sumD = 0, sumTD = 0, sumT2 = 0;
		int n = 0;
		double slope = 0;

		/*
			sumT is a sum of all the times in the current window
			sumD is a sum of all the data values in the current window
			sumTD is a sum of each time multiplied by its data value in the current window
			sumT2 is the sum of every time in the current window to the power of 2
		*/

		for(; windowCounter < windows; windowCounter++) {

			while(t[k] < start) {
				k++;
			}

			// Unlike the other modes, no endpoint sample is added, so a last sample equal to a
			// clamped end stays out of the fit.
			while(k<t.length && t[k] < end) {
				n++;
				sumT += t[k];
				sumD += d[k];
				sumTD += (t[k] * d[k]);
				sumT2 += Math.pow(t[k], 2);
				k++;
			}

			k=0;

			// least-squares slope of the window, negated; empty windows give 0
			slope = ((n * sumTD) - (sumT * sumD)) / ((n * sumT2) - Math.pow(sumT, 2));
			// NaN comes from a zero denominator n·Σt² − (Σt)²: an empty window, one sample or
			// equal times; e.g. t {0,1}, d {0,2} gives (2·2 − 1·2)/(2·1 − 1) = 2, stored as -2.
			if (Double.isNaN(slope)) {
				slope = 0;
			}
			slope = -slope;

			// The sums are cleared so that each window's fit uses only its own samples.
			sumT = 0; sumD = 0; sumTD = 0; sumT2 = 0; n = 0;

			rateOfChange[0][windowCounter] = slope;

			if(windowCounter == 0) {
				rateOfChange[1][0] = t[0];
			} else {
				rateOfChange[1][windowCounter] = (start + end) / 2;
			}


			if(end + windowSlide < t[t.length-1]) {
				end = end + windowSlide;
			}else {
				end = t[t.length-1];
			}

			//If window jumps past end
			if(end - start > windowSize) {
				start = end - windowSize;
			}else if(end == t[t.length-1]) {
				start = start + windowSlide;
			}
		}
		windowCounter = 0;
		return rateOfChange;
	}

	/**
	 * Unboxes each element in order; a null element throws a NullPointerException.
	 */
	public static double[] listConversion(ArrayList<Double> toConvert) {
		double[] result = new double[toConvert.size()];
		for(int i = 0; i < toConvert.size(); i++) {
			result[i] = toConvert.get(i);
		}
		return result;
	}

	/**
	 * Counts one window per slide step that stays below the last time, plus one final window; e.g.
	 * times 0 to 10 with slide 3 move start to 3, 6 and 9, then 12 fails, giving 4.
	 */
	public static int numWindows(double[] t,double windowSlide) {
		int windowCount = 0;
		double start = t[0];
		double end = t[t.length-1];
		while (start <= end){
			if(start + windowSlide < t[t.length-1]) {
				start = start + windowSlide;
			}else {
				windowCount++;
				break;
			}
			windowCount++;
		}
		return windowCount;
	}

	/**
	 * Same count as the primitive overload, unboxing each time it reads.
	 */
	public static int numWindows(Double[] t,double windowSlide) {
		int windowCount = 0;
		double start = t[0];
		double end = t[t.length-1];
		while (start <= end){
			if(start + windowSlide < t[t.length-1]) {
				start = start + windowSlide;
			}else {
				windowCount++;
				break;
			}
			windowCount++;
		}
		return windowCount;
	}




	/**
	 * With slide 9.1, 1.21 + 9.1 is not below 10.21, so numWindows would also give 1; the single
	 * window spans every sample and reports 8.65 at time 1.21.
	 */
	public static void main(String[] args) {
		System.out.println("-- TESTING DATA --");
		double[] t = {1.21, 3.00, 5.16, 8.31, 10.21};
		double[] d = {1.69, 5.89, 4.11, 5.49, 8.65};
		double windowSize = 9.1;
		double windowSlide = 9.1;

		double[][] results = maximum(t,d,1,windowSize,windowSlide);
		for(int i = 0; i<results[0].length;i++) {
			System.out.println("Window " + i + ": " + results[0][i]);
		}
	}

}
