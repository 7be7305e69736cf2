package util;

import java.text.NumberFormat;

/**
 * Number utilities for checking if doubles are equal with margin of error,
 * and formatting doubles in a user-friendly way.
 */
public class NumberUtils {
	public static final double EQUAL_MARGIN = 0.000001D;
	
	/**
	 * Equal only when the difference is strictly inside EQUAL_MARGIN. A difference of exactly 1e-6
	 * counts as unequal, and NaN never equals anything.
	 */
	public static boolean isEqual(double left, double right) {
		double result = left - right;
		
		return (result == 0.0D ||
                        (result > 0.0D && result < NumberUtils.EQUAL_MARGIN) ||
                        (result < 0.0D && result > -NumberUtils.EQUAL_MARGIN));
    }

    /**
     * Touching ranges count as overlapping, and so do gaps smaller than EQUAL_MARGIN. For example,
     * [0,1] and [1.0000005,2] overlap.
     */
    public static boolean doRangesOverlapErrYes(double a1, double a2, double b1, double b2, boolean negate) {
        if(negate) {
            a1 = -a1;
            a2 = -a2;
        }

        // assure a1<a2, b1<b2
        if(a2<a1) {
                double temp=a2;
                a2=a1;
                a1=temp;
        }
        if(b2<b1) {
                double temp=b2;
                b2=b1;
                b1=temp;
        }
        // erring on the side of overlap
        return(a2+EQUAL_MARGIN>b1 && b2+EQUAL_MARGIN>a1);
    }


    /**
     * Ranges must overlap by more than EQUAL_MARGIN. For example, [0,1] and [0.9999995,2] do not
     * overlap.
     */
    public static boolean doRangesOverlapErrNo(double min, double max, double top, double base, boolean negate) {
        // assure min<max, top<base
        if(max<min) {
                double temp=max;
                max=min;
                min=temp;
        }
        if(base<top) {
                double temp=base;
                base=top;
                top=temp;
        }
        // erring on the side of non-overlap
        return(max-EQUAL_MARGIN> top && base-EQUAL_MARGIN> min);
    }

    /**
     * Checks if number is a multiple of some other number.  Uses NumberUtils.isEqual to
     * deal with rounding error.
     */
    public static boolean isMultiple(double num, double factor) {
        // A zero factor gives Infinity or NaN, and both make the result false. isMultiple(0.3,
        // 0.1) is true, since 2.9999999999999996 rounds to 3.
        double quotient = num/factor;
        double i = Math.round(quotient);
        return NumberUtils.isEqual(quotient, i);
    }
	
    public static String formatDouble(double d) {
        // Uses the default locale, so the decimal separator varies, and at most three fraction
        // digits are kept: 1234.5678 gives "1234.568" in a US locale.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(0);
        return nf.format(d);
    }
}
