package datastore.editor;

import datastore.Datapoint;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This steward is intended to manage a specific grouping of data that is within
 * the greater collection of data. Datapoints added through it go into both
 * collections.
 * <BR><BR> This also adds a title for the grouping, which is returned by getTitle().
 * <BR><BR>Note that changing the array when it is in use in a table model
 * is NOT SAFE because the underlying datapoints do not change but groupData
 * does (so group data might accidentally allow editing cells that cannot
 * actually edit what is in them).
 */
public class GroupingSteward extends DataSteward {

	protected Collection groupData;
	
	String title = null;
	
	/**
	 * data is the collection that this steward manages/selects items from
	 * interpreter manages the datapoints
	 */
	public GroupingSteward(Collection data, Collection groupData, AbstractDatapointTableInterpreter
	interpreter, String title) {
		super(data, interpreter);
		this.groupData = groupData;
		setTitle(title);
	}
	
	/**
	 * Gets the name of this grouping.
	 */
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		// A null or empty title becomes a single space, so titles set through here are never null
		// or empty.
		if (title == null || title.length() == 0) title = " ";
		this.title = title;
	}
	
	public void delete() {
		
	}
	
	
	@Override
        public void add(Datapoint p) {
		// The point enters both collections before the hook runs, so the hook sees it in place.
		data.add(p);
		groupData.add(p);
		callForNewDatapoints(p);
	}
	
	/**
	 * This is a method that is called when a new datapoint is added BY
	 * this grouping. This is so that violations of the points in the
	 * grouping can be resolved.
	 */
	protected void callForNewDatapoints(Datapoint p) {
		
	}
	
	/**
	 * Reads come from groupData only, so a table over this steward shows just the group while adds
	 * also reach the full collection.
	 */
	@Override
	public Vector getVector(){
		Vector v = new Vector();
		v.addAll(groupData);
		return v;
	}
	
	@Override
        public Iterator iterator() {
		return groupData.iterator();
	}
	
	@Override
        public int size() {
		return groupData.size();
	}
	
	@Override
        public boolean remove(Datapoint o) {
		// The point is removed from both collections, but the result reports only the full
		// collection.
		groupData.remove(o);
		return data.remove(o);
	}
        
}
