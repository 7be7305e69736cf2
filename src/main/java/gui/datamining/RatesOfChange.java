package gui.datamining;

import java.util.ArrayList;

public class RatesOfChange {

    public static class dmResult {

        double[] timeResult;
        ArrayList<Double> values;

        public dmResult(double[] timeResult, ArrayList<Double> values) {
            this.timeResult = timeResult;
            this.values = values;
        }
    }

    /**
     * Returns null when is_activated is false. Otherwise values holds data.length - 1 rates, one
     * per adjacent pair, while timeResult is the time array itself, so it is one element longer
     * than values. time must have at least data.length entries.
     */
    public static dmResult RatesOfChange(double[] data, double[] time, boolean is_activated, int user_input) {
        if (is_activated) {
            ArrayList<Double> Rates_of_Change = new ArrayList<>();
            for (int i = 0; i < data.length - 1; i++) {
                // Equal times would make Slope print an error and return 0, so they are handled
                // separately.
                if (time[i + 1] != time[i]) { //Checking for discontinuity
                    double result = Slope(data[i + 1], data[i], time[i + 1], time[i]);
                    Rates_of_Change.add(result);
                } else {
                    double result = data[i + 1] - data[i]; //Equal times: the plain difference is used as the rate
                    Rates_of_Change.add(result);
                }
            }

            System.out.println("length = " + Rates_of_Change.size());

            for (int i = 0; i < Rates_of_Change.size(); i++) {
                System.out.println(Rates_of_Change.get(i));
            }
            dmResult dr = new dmResult(time, Rates_of_Change);

            return dr;
        }else {
            return null;
        }
    }

    /**
     * Calculates the slope of the line between two points
     * (x2,y2) and (x1,y1); returns 0 when x2 equals x1.
     */
    public static double Slope(double y2, double y1, double x2, double x1) {
        if (x2 != x1) {
            double result = (y2-y1) / (x2-x1);
            return result;
        }else {
            // When x2 equals x1 the call returns 0 instead of dividing, so it never yields an
            // infinite or NaN slope from a zero denominator.
            System.out.println("Error: Undefined");
            return 0; //or throw an exception?
        }

    }

    /**
     * Find the mean of the absolute values of an array of doubles
     */
    public static double meanArray (double[] array) {
        // An empty array gives 0 / 0, so the result is NaN.
        double mean = 0;
        for (int idx = 0; idx < array.length; idx ++) {
            mean += Math.abs(array[idx]);  // TODO: Probably should move the abs elsewhere
        }
        return mean / array.length;
    }
}
