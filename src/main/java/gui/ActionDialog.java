package gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Small frame that shows a wait message while an action is running.
 */
public class ActionDialog extends JFrame {
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel label = null;

	/**
	 * Relies on label having been built by getJContentPane, which every constructor reaches
	 * through initialize().
	 */
	public final void setLabel(String s) {
		label.setText(s);
	}

	/**
	 * Creates the frame showing the given message.
	 */
	public ActionDialog(String s) {
		// Runs the no-argument constructor first so the label exists before its default text is
		// replaced.
		this();
		setLabel(s);
	}

	/**
	 * Creates the frame with the default wait message.
	 */
	public ActionDialog() {
		super();

		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(300, 100);
		this.setContentPane(getJContentPane());
		this.setTitle("TSCreator");
	}

	/**
	 * This method initializes jContentPane and label
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Builds the label and panel together, once; later calls return the same panel.
		if (jContentPane == null) {
			label = new JLabel();
			label.setText("Please wait...");
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(label, BorderLayout.CENTER);
		}
		return jContentPane;
	}

}
