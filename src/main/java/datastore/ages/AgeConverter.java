/*
 * Stores a from and to unit pair for subclasses; here convertAge always returns 0.0 and getGaps
 * returns null, so subclasses supply the real mapping and gaps.
 */
package datastore.ages;

import datastore.Unit;

import java.util.List;

public class AgeConverter	{
	
	public Unit from=null,to=null;
	
	public double convertAge(double inAge, int direction)	{
		return 0.0;
	}
	
	public void setUnits(Unit from, Unit to)	{
		this.from=from;
		this.to=to;
	}
	
	public Unit getFromUnits()	{
		return from;
	}
	
	public Unit getToUnits()	{
		return to;
	}
	
	public static class Gap	{
		public double gapKey, gapValueTop, gapValueBase;
	}
	
	//bare-bones hook for subclasses to override
	public List<Gap> getGaps()	{ return null; }

}
