package datastore.editor;

import datastore.Datapoint;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is intended to manage a collection of different datapoints. This is the
 * simplest data steward, only providing access to the underlying collection
 * of datapoints.
 * <BR><BR>Note that adding methods to this can be done SAFELY only if the
 * subclasses of this do not implement them on their own in an incompatible way.
 */
public class DataSteward {

	Collection data;
	AbstractDatapointTableInterpreter interpreter;
	
	/**
	 * The collection is held by reference, so adds and removes here reach anyone else holding it.
	 */
	public DataSteward(Collection data, AbstractDatapointTableInterpreter
	interpreter) {
		this.data = data;
		this.interpreter = interpreter;
	}
	
	public AbstractDatapointTableInterpreter getInterpreter() {
		return interpreter;
	}
	
	public void add(Datapoint o) {
		data.add(o);
	}
	
	public Vector getVector(){
		// The vector is a fresh copy, so changing it leaves the steward's collection as it was.
		Vector v = new Vector();
		v.addAll(data);
		return v;
	}
	
	public Iterator iterator() {
		return data.iterator();
	}
	
	public int size() {
		return data.size();
	}
	
	public boolean remove(Datapoint o) {
		return data.remove(o);
	}
        

}
