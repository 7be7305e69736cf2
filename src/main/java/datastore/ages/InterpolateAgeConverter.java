/*
 * Maps ages through a piecewise-linear curve defined by waypoints given as in and out pairs.
 * Adding a waypoint only marks the cache stale; each reading method first rebuilds sorted parallel
 * key and value arrays, then works on them. Two waypoints sharing an in-value form a gap, a jump
 * in output whose side convertAge picks by direction and which getGaps reports.
 */
package datastore.ages;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import util.NumberUtils;

public class InterpolateAgeConverter extends AgeConverter	{
	
	protected List<Waypoint> waypoints=new Vector<Waypoint>();
	protected boolean cacheStale = false;
	protected double[] keyCache=null, valueCache=null;

	/**
	 * Sorts by in-value, then by out-value when in-values are equal within NumberUtils.isEqual, so
	 * the two points of a gap sit with the smaller output first.
	 */
	protected static class Waypoint implements Comparable	{
		double in,out;
		
		public int compareTo(Object arg)	{
			if (!(arg instanceof Waypoint))
				return 0;
			Waypoint w=(Waypoint)arg;
			double diff=this.in-w.in;
			if (NumberUtils.isEqual(diff, 0)) diff=this.out-w.out;
			if (diff==0.0) 
				return 0;
			else if (diff<0.0)
				return -1;
			else
				return 1;
		}
	}
	
	public void addWayPoint(double inAge, double outAge)	{
		Waypoint w=new Waypoint();
		w.in=inAge;
		w.out=outAge;
		waypoints.add(w);
		cacheStale=true;
	}
	
	/**
	 * Sorts the shared waypoint list in place; with no waypoints both arrays become null, which
	 * convertAge reads as the identity mapping.
	 */
	protected void updateCache()	{
		if (waypoints.size()==0)	{
			this.valueCache=null;
			this.keyCache=null;
			return;
		}
		this.keyCache=new double[waypoints.size()];
		valueCache=new double[waypoints.size()];
		Collections.sort(waypoints);
		Iterator entryIter=waypoints.iterator();
		int i=0;
		while (entryIter.hasNext())	{
			Waypoint entry=(Waypoint) entryIter.next();
			keyCache[i]=entry.in;
			valueCache[i]=entry.out;
			i++;
		}
		cacheStale=false;
	}
	
	/**
	 * Direction matters only when inAge falls exactly on a gap key.
	 */
	public double convertAge(double inAge, int direction)	{
		if (cacheStale) updateCache();
		
		// if there are no waypoints
		if (keyCache==null) return inAge;
		// if there is only one waypoint, just add a constant
		if (keyCache.length==1) return (inAge+valueCache[0]-keyCache[0]);

		// Outside the waypoints, the line through the two end points is extended. If those two
		// points share an in-value, a constant offset is added as for a single waypoint.
		if (inAge<keyCache[0])	{
			// For example, end points (10,100) and (20,120) give slope 2, so inAge 5 maps to
			// 100-2*5=90.
			double slope=NumberUtils.isEqual(keyCache[0],keyCache[1]) ? 1.0
				: (valueCache[0]-valueCache[1])/(keyCache[0]-keyCache[1]);
			return valueCache[0]-slope*(keyCache[0]-inAge);
		}
		if (inAge>keyCache[keyCache.length-1])	{
			int last=keyCache.length-1;
			double slope=NumberUtils.isEqual(keyCache[last],keyCache[last-1]) ? 1.0
				: (valueCache[last]-valueCache[last-1])/(keyCache[last]-keyCache[last-1]);
			return valueCache[last]+slope*(inAge-keyCache[last]);
		}
		
		// Binary search keeps below and above as bracketing indices; an exact hit on a key returns
		// its value, or at a gap the later point's value when direction is positive and the
		// earlier one otherwise.
		int below=0,above=keyCache.length-1,pivot=keyCache.length/2;
		while (above-below>1)	{
			if (NumberUtils.isEqual(inAge,keyCache[pivot]))
				if (pivot<keyCache.length-1 && NumberUtils.isEqual(keyCache[pivot],keyCache[pivot+1]))
					if (direction>0) return valueCache[pivot+1];
					else return valueCache[pivot];
				else if (pivot>0 && NumberUtils.isEqual(keyCache[pivot],keyCache[pivot-1]))
					if (direction>0) return valueCache[pivot];
					else return valueCache[pivot-1];
			else
				return valueCache[pivot];
				
			if (inAge>keyCache[pivot]) below=pivot;
			else above=pivot;
			pivot=(above+below)/2;
		}
		// For example, keys 10 and 20 with values 100 and 130 give slope 3, so inAge 14 maps to
		// 100+3*4=112.
		double slope=(valueCache[above]-valueCache[below])/(keyCache[above]-keyCache[below]);
		double outAge=valueCache[below]+slope*(inAge-keyCache[below]);
		if (!NumberUtils.isEqual(valueCache[above],valueCache[below]+slope*(keyCache[above]-keyCache[below])))
			System.err.println("I can't add!!");
		return outAge;
	}

	/**
	 * Returns null rather than an empty list when there are fewer than two waypoints or no
	 * repeated in-values; each adjacent pair of equal keys yields one Gap.
	 */
	public List<Gap> getGaps()	{
		Vector<Gap> gaps=null;
		if (cacheStale) updateCache();
		if (keyCache==null || keyCache.length<=1) return null;
		for (int i=1; i<keyCache.length; i++)	{
			if (i>=1 && NumberUtils.isEqual(keyCache[i],keyCache[i-1]))	{
				Gap g=new Gap();
				g.gapKey=keyCache[i];
				g.gapValueBase=valueCache[i];
				g.gapValueTop=valueCache[i-1];
				// keep the smaller value as the top
				if (g.gapValueTop>g.gapValueBase)	{
					g.gapValueBase=valueCache[i-1];
					g.gapValueTop=valueCache[i];
				}
				if (gaps==null) gaps=new Vector<Gap>();
				gaps.add(g);
			}
		}
		return gaps;
	}
	
	/**
	 * Returns the first problem as a message, or null when there are fewer than two waypoints or
	 * no problem is found.
	 */
	public String checkForErrors()	{
		if (cacheStale) updateCache();
		if (keyCache==null || keyCache.length<=1) return null;
		for (int i=1; i<keyCache.length; i++)	{
			if (valueCache[i]<valueCache[i-1])	{
				return "The converted ages are not monotonically increasing: "+keyCache[i-1]+"=>"+valueCache[i-1]
					+" should be smaller than "+ keyCache[i] + "=>" + valueCache[i];
			}
			if (i>=2 && NumberUtils.isEqual(keyCache[i], keyCache[i-2]))
				return "The in-value " + keyCache[i] + " appears more than twice.";
		}
		return null;
	}
	
	/* Same checks as checkForErrors(), but the monotonic increase
	 * is not required when isOutcrop is set.
	 */
	public String checkForErrors(boolean isOutcrop)	{
		if (cacheStale) updateCache();
		if (keyCache==null || keyCache.length<=1) return null;
		for (int i=1; i<keyCache.length; i++)	{
			if (valueCache[i]<valueCache[i-1] && !isOutcrop)	{
				return "The converted ages are not monotonically increasing: "+keyCache[i-1]+"=>"+valueCache[i-1]
						+ " should be smaller than " + keyCache[i] + "=>" + valueCache[i];
			}
			// Keys are sorted, so a key equal to the one two places back means at least three
			// waypoints share it, as in keys 5, 5, 5.
			if (i>=2 && NumberUtils.isEqual(keyCache[i], keyCache[i-2]))
				return "The in-value " + keyCache[i] + " appears more than twice.";
		}
		return null;	
	}
}
