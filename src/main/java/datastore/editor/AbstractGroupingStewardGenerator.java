package datastore.editor;

/**
 * This is a class that will generate a properly configured GroupingSteward
 * subclass when this is passed the identifying string.
 */
public abstract class AbstractGroupingStewardGenerator {
	
	
	/**
	 * This returns a subclass of GroupingSteward properly configured based on the 
	 * given type string.
	 */
	public abstract GroupingSteward createGroupingSteward(String type);
	
	
}
