/*
 * Parses a unit string in which a leading minus sign is stripped from the name and sets the
 * negated flag, which toString puts back. Equality ignores the case of the name but requires the
 * same negation. Interval column names are kept as one tab-separated string and split on request.
 */
package datastore;

public class Unit	{
	protected String name;
	protected boolean neg=false;
	protected String intervalColName = "Age/Stage\tStage";
	
	public Unit(String u)	{
		name=u.trim();
		// An empty trimmed string stays empty and is not negated.
		if (name.length()>0 && name.charAt(0)=='-')	{
			name=name.substring(1);
			neg=true;
		}
	}
	
	public String getName()	{
		return name;
	}
	
	public String getFirstWord()	{
		int space=name.indexOf(' ');
		if (space<0) return name;
		else return name.substring(0,space);
	}
	
	public boolean isNegated()	{
		return neg;
	}
	
	public String[] getIntervalColNames()	{
		if (intervalColName==null)  return null;
		else return intervalColName.split("\t");
	}
	
	public void setIntervalColName(String s)	{
		intervalColName = s;
	}
	
	public boolean equals(Unit other)	{
		return name.compareToIgnoreCase(other.name)==0 &&
			neg==other.neg;
	}
	
	public boolean equals(String u)	{
		Unit temp=new Unit(u);
		return equals(temp);
	}
	
	public String toString()	{
		if (neg) return "-"+name;
		else return name;
	}

}
