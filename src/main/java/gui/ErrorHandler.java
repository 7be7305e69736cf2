package gui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import managers.ErrorManager;

/**
 * Logs messages and exceptions through the ErrorManager, and shows errors to the user.
 * A level is the importance of a message (higher is more important); every level is logged.
 */
public class ErrorHandler {

	public static void log(String msg) {
		ErrorManager.getInstance().warning(msg);
	}

	public static void log(String msg, int level) {
		ErrorManager.getInstance().warning(msg);
	}

	public static void printException(Exception e) {
		// The log text is the exception's own message, which may be null.
		printException(e, e.getMessage());
	}

	/**
	 * Logs the exception with the message, and prints its stack trace.
	 */
	public static void printException(Exception e, String msg) {
		ErrorManager.getInstance().exception(e, msg);
		e.printStackTrace();
	}

	/**
	 * Logs the exception and shows an error dialog with the title, the details and the
	 * exception's text. No dialog is shown without a display or in batch mode.
	 *
	 * @param details more text for the user, or null
	 */
	public static void showError(Exception e, String details, String title, int level) {
		// The logged message is the title, followed by the details when there are any.
		printException(e, details != null ? title + ": " + details : title);
		String text = (details != null ? details + "\n\n" : "") + e.toString();
		// There is no dialog in headless mode or while TSCreator.autoSaveFile is set, so a batch
		// run never waits for a click.
		if (!GraphicsEnvironment.isHeadless() && TSCreator.autoSaveFile == null)
			JOptionPane.showMessageDialog(TSCreator.tscFrame, text, title, JOptionPane.ERROR_MESSAGE);
	}
}
