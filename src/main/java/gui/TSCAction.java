package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A named menu or toolbar action that runs a task. With an Enabler, the Enabler decides whether
 * the action is enabled each time that is asked.
 */
public class TSCAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/** Decides, when asked, whether an action is enabled **/
	public interface Enabler {
		boolean isEnabled();
	}

	protected Runnable task;
	protected Enabler enabler;

	public TSCAction(String name, Runnable task) {
		this(name, task, null);
	}

	public TSCAction(String name, Runnable task, Enabler enabler) {
		super(name);
		this.task = task;
		this.enabler = enabler;
	}

	/**
	 * Runs the task; the event is not used, so it may be null.
	 */
	public void actionPerformed(ActionEvent e) {
		// The task must not be null.
		task.run();
	}

	@Override
	public boolean isEnabled() {
		// With an enabler, setEnabled does not change the answer, and no change event fires when
		// the enabler's answer changes.
		if (enabler != null)
			return enabler.isEnabled();
		return super.isEnabled();
	}
}
