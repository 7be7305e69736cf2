package datastore;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The smallest unit of data used by the datastore.
 * This class is public - particle contents though is not supposed to be
 * accessed unless completely necessary.
 *
 **/

public class Datapoint
{
	/*
	 * Static constants
	 */

	public static final int SOLID_LINE = 1;
	public static final int DASHED_LINE = 2;
	public static final int DOTTED_LINE = 3;
	public static final int WAVY_LINE = 4;

	public double baseAge;
	public boolean isAgeInteger = false;
	public String label;
	public Object value;
	public Object parameter;
	public String direction;
	public String popup;
	public String SeriesPopup;
	public String member;
	public String uncertainty;
	public int priority;
	public int lineType;
	public ArrayList<String> synonyms;

	public Color color;
	public String series;
	public String pattern;
	public String section;
	public boolean breaker;

	/**
	 * Shared counter that gives each new Datapoint a rising mySerial. The comparators use it to
	 * break ties in creation order.
	 */
	protected static int serial = 0;
	protected int mySerial;

	/**
	 * Creates an empty Datapoint.
	 */

	public Datapoint()
	{	
		baseAge = 0;
		label = "";
		direction = null;
		priority = 0;
		// Default line type. The line constants run from 1 to 4.
		lineType = SOLID_LINE;
		member = null;
		series = "";
		pattern = "";
		breaker = false;
		value = null;
		parameter = null;
		popup = null;
		section = null;
		color = Color.BLACK;
		SeriesPopup = null;
		uncertainty = null;
		mySerial = serial++;
		synonyms = null;
	}

	/** 
	 * Creates an empty particle with the specified base age.
	 * @param age age
	 */

	public Datapoint(double age)
	{
		this();
		baseAge = age;
	}

	/**
	 * Creates a datapoint that copies the label, age, priority, line type,
	 * breaker, series, popup, value, parameter and direction of another one.
	 */

	public Datapoint(Datapoint other)
	{
		// this() gives the copy a new serial, so it sorts after the original at an equal age.
		// Color, pattern, section, member, uncertainty, synonyms and isAgeInteger keep their
		// defaults.
		this();
		label = other.label;
		baseAge = other.baseAge;
		priority = other.priority;
		lineType = other.lineType;
		breaker = other.breaker;
		series = other.series;
		popup = other.popup;
		value = other.value;
		parameter = other.parameter;
		direction = other.direction;
	}

	/**
	 * Clones particle
	 * @return The cloned particle
	 */

	public Datapoint copy()
	{
		Datapoint ret = new Datapoint(this);
		return ret;
	}

	public String toString()
	{
		return label;
	}

	/**
	 * Static class that implements the Comparator function we use to sort things
	 */

	static public class Comparator implements java.util.Comparator<Datapoint>
	{
		/** Compares two particles by age - by value first, then by position
		 * within datapoint list if age is the same.
		 * @param first1 a particle
		 * @param second2 another particle
		 * @return negative, zero or positive depending on how first1 compares to second2.
		 */

		public int compare(Datapoint first1, Datapoint second2)
		{
			Datapoint first = first1;
			Datapoint second = second2;
			// A null on either side compares as equal.
			if (first == null || second == null)
				return 0;

			double result = first.baseAge-second.baseAge;
			// Ages closer than 0.000001 count as equal: 10.0 and 10.0000005 fall through to the
			// serial tie-break.
			if (result != 0 && !(result > 0 && result <  0.000001) && !(result < 0 && result > -.000001))
				return (result<0)?-1:1;

			// If rows have equal ages, just compare their positions in the array list

			return first.mySerial-second.mySerial;
		}
	}

	/**
	 * Static class that implements the Comparator function we use to sort things 
	 * by label
	 */

	static public class LabelComparator extends Comparator implements java.util.Comparator<Datapoint>
	{
		/** 
		 * Compares two particles by label - by label first, then by age, then
		 * by position
		 * within datapoint list if age is the same.
		 * @param first1 A particle
		 * @param second2 Another particle
		 * @return negative, zero or positive depending on how first1 compares to second2.
		 */

		public int compare(Datapoint first1, Datapoint second2)
		{
			Datapoint first = first1;
			Datapoint second = second2;
			if (first == null || second == null)
				return 0;

			// Without both labels, the order falls back to age and then serial.
			if (first.label == null || second.label == null)
				return super.compare(first1, second2);

			// Labels differing only in case count as equal and fall back to age and serial.
			int ret = first.label.compareToIgnoreCase(second.label);
			if (ret == 0) return super.compare(first1, second2);
			return ret;
		}
	}

}
