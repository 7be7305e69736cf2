package datastore.loader;

/**
 * Thrown when a datapack or a piece of rich text does not follow its syntax.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException() {
		super();
	}

	/**
	 * Carries only a message; RichTextParser puts the read failure's own message into it.
	 */
	public ParseException(String message) {
		super(message);
	}
}
