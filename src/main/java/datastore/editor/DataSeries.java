package datastore.editor;

import java.util.Iterator;
import java.util.Vector;

public class DataSeries {
	
	Vector groupings = new Vector();
	DataSteward single = null;
	
	AbstractGroupingStewardGenerator groupingGenerator  = null;
	
	public DataSeries() {
		
	}
	
	public void setSingle(DataSteward stew) {
		single = stew;
	}
	
	public boolean isSingle() {
		return single != null;
	}
	
	public DataSteward getSingle() {
		return single;
	}
	
	public void addGrouping(GroupingSteward g) {
		// Adding any grouping clears the single steward, so isSingle() turns false from then on.
		single = null;
		groupings.add(g);
	}
	
	/**
	 * This gets the strings identifying the different types of grouping that can
	 * be created at this point. Returns null by default.
	 */
	public String[] getGroupingTypes() {
		return null;
	}
	
	/**
	 * Creates a new grouping of the given type and inserts it at the position
	 * of the given grouping. Returns the created grouping steward.
	 * <BR><BR>If the given grouping is not in this series, or this series has
	 * no groupingGenerator, then this does nothing and returns null.
	 */
	public GroupingSteward createGroupingAt(GroupingSteward g, String type) {
		if (groupings == null) 
			return null;
		int i;
		i = groupings.indexOf(g);
		if (i<0) return null;
		if (groupingGenerator == null) return null;
		GroupingSteward newG = groupingGenerator.createGroupingSteward(type);
		// The new grouping goes before g, and g moves one place later; for example, creating at B
		// in [A,B] gives [A,new,B].
		groupings.insertElementAt(newG, i);
		return newG;
	}
	
	public void setGroupingGenerator(AbstractGroupingStewardGenerator gg) {
		this.groupingGenerator = gg;
	}
	
	public int getNumGroupings() {
		return groupings.size();
	}

	public Iterator groupingIterator() {
		return groupings.iterator();
	}
	
	/**
	 * Insert this grouping steward at the given place in this series.
	 * This does not tell the grouping to update its data series or interpreter.
	 */
	public void insertGroupingAt(GroupingSteward g, int i){
		// Vector throws ArrayIndexOutOfBoundsException if i is negative or greater than the
		// current size.
		groupings.insertElementAt(g, i);
	}
	
	public void removeGrouping(GroupingSteward g) {
		groupings.remove(g);
	}
	
	public boolean allowsMoving() {
		return false;
	}
	
	public void moveGrouping(GroupingSteward g, int howMuch) {
		int i = groupings.indexOf(g);
		if (i<0) return;
		// The element is removed before the shift, so the clamp uses the reduced size. For
		// example, moving A by 5 in [A,B,C] removes A, clamps i from 5 to 2 and gives [B,C,A].
		// Negative results clamp to the front.
		groupings.removeElementAt(i);
		i+=howMuch;
		if (i<0) i = 0;
		if (i>groupings.size()) i = groupings.size();
		groupings.insertElementAt(g, i);
	}
	
}
