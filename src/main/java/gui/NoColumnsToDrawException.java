package gui;

/**
 * Thrown when a column image is asked for but nothing can be drawn: either no unit is selected,
 * or the column has nothing to draw.
 */
public class NoColumnsToDrawException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param nameOfFirstRoot the name of the first unit, offered as the one to select
	 * @param noRootsSelected true when no unit is selected
	 */
	public NoColumnsToDrawException(String nameOfFirstRoot, boolean noRootsSelected) {
		// nameOfFirstRoot appears only in the no-unit message; the other message ignores it.
		super(noRootsSelected
				? "No unit is selected (select e.g. " + nameOfFirstRoot + ")."
				: "Nothing to draw for this column.");
	}
}
