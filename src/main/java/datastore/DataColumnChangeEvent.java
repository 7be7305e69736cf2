package datastore;

import java.util.EventObject;

/**
 * Tells the listeners of a DataColumn what changed in it.
 * Types: 2 structure changed, 3 name, selection or grey state changed, 4 other.
 * Structure change types: 0 none, 1 sub-columns added, 2 removed, 3 moved.
 */
public class DataColumnChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	protected int type;
	protected int structType;
	/** first index of the changed sub-columns (for a move: the old index) **/
	public int structFrom;
	/** last index of the changed sub-columns, inclusive (for a move: the new index) **/
	public int structTo;

	public DataColumnChangeEvent(DataColumn source, int type) {
		this(source, type, 0, 0, 0);
	}

	public DataColumnChangeEvent(DataColumn source, int type, int structType, int from, int to) {
		super(source);
		this.type = type;
		this.structType = structType;
		this.structFrom = from;
		this.structTo = to;
	}

	public DataColumn getSource() {
		return (DataColumn) source;
	}

	public int getType() {
		return type;
	}

	public int getStructChangeType() {
		return structType;
	}
}
