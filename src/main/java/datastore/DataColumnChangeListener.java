package datastore;

/**
 * Is told when a DataColumn it is registered with changes.
 */
public interface DataColumnChangeListener {
	public void DataColumnChanged(DataColumnChangeEvent evt);
}
