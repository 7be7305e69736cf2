package gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

/**
 * A JTextField that can fire an action event on every key event
 * and/or when it loses focus; pressing Return clicks the default
 * button, if one is set.
 */
public class ModifyTextField extends JTextField implements FocusListener {
	private static final long serialVersionUID = 1L;

	boolean notifyOnKeyPress = true;
	boolean notifyOnFocusLost = true;

	AbstractButton defaultButton = null;
	/**
	 * Create a new Text Field.
	 * The default behavior is both to fire events on key press & losing focus.
	 */
	public ModifyTextField() {
		this(true,true);
	}

	/**
	 * Create a new Text Field.
	 * You must specify whether to fire events on key press or losing focus.
	 */
	public ModifyTextField(boolean notifyOnKeyPress,
			boolean notifyOnFocusLost) {
		this.notifyOnKeyPress = notifyOnKeyPress;
		this.notifyOnFocusLost = notifyOnFocusLost;
		addFocusListener(this);
	}

	public void setDefaultButton(AbstractButton button) {
		this.defaultButton = button;
	}

	public void processKeyEvent(KeyEvent ev) {

		// This fires on every key event, including pressed, typed and released. It fires before
		// super handles the event, so listeners see the text as it was before this keystroke.
		if (notifyOnKeyPress) {
			fireActionPerformed();
		}
		// Limited to KEY_PRESSED, so one Enter press clicks the default button only once.
		if(defaultButton != null && ev.getID() == KeyEvent.KEY_PRESSED && ev.getKeyCode() == KeyEvent.VK_ENTER) {
			defaultButton.doClick();
		}
		super.processKeyEvent(ev);
	}


	public void focusGained(FocusEvent e) {
		//do nothing
	}

	public void focusLost(FocusEvent e) {
		if (notifyOnFocusLost) {
			fireActionPerformed();
		}
	}
}
