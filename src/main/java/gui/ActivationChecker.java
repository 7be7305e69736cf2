package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Modal dialog that checks the trial activation with the activation server.
 *
 * We send the server 10 random characters ('a' or 'b'), and in return get 10 characters:
 * each one inverted and shifted by five positions.
 */
public class ActivationChecker extends JDialog implements ActionListener{
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel msg = null;
	private JPanel buttonPanel = null;
	private JButton tryAgain = null;
	private JButton close = null;
	/**
	 * One check object is reused for every retry.
	 */
	ActivationCheckThread thread;
	Timer timer;

	/**
	 * @param versionString Version string passed to the check thread.
	 */
	public ActivationChecker(Frame owner, String versionString) {
		// magic incantation makes it a modal dialog, only returning when user has answered
		super(owner, true);

		initialize();
		thread = new ActivationCheckThread(versionString);
		startCheck();
	}

	/**
	 * Called to start, and to restart the activation check.
	 */
	protected final void startCheck() {
		// show we're checking, run the check, then poll its state with a timer.
		msg.setText("Checking with chartserver.example...");
		thread.run();
		// A new 100 ms timer polls the check state; only a final state or Close stops it.
		timer = new Timer(100, this);
		timer.start();
	}
	/**
	 * Use a timer to simulate a wait().
	 */
	public void actionPerformed(ActionEvent arg0) {
		// WAITING matches no case, so the timer keeps polling.
		switch (thread.getCheckState()) {
		case ActivationCheckThread.SUCCESS:
			ErrorHandler.log("Trial version check succeeded");
			// Success closes the dialog and hands control back to the application.
			this.dispose();
			timer.stop();
			TSCreator.activationSucceeded();
			break;
		case ActivationCheckThread.FAILED:
			ErrorHandler.log("Trial version check failed");
			timer.stop();

			String s = "Failed check with chartserver.example";
			if (thread.getError().length() > 0)
				s += ": "+thread.getError();
			msg.setText(s);
			// Only a failure re-enables Try Again; an expired trial leaves Close as the only way
			// out.
			tryAgain.setEnabled(true);
			break;
		case ActivationCheckThread.EXPIRED:
			ErrorHandler.log("Trial version expired.");
			// No retry is offered here, because the server has already given its answer.
			timer.stop();
			msg.setText("Trial Expired.");
			break;
		}
	}

	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
		this.setSize(246, 131);
		this.setTitle("TSCreator PRO trial");
		this.setContentPane(getJContentPane());
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			msg = new JLabel("Checking with chartserver.example...");
			// Fixes the preferred width at 300 and keeps the label's natural height.
			Dimension d = msg.getPreferredSize();
			d.width=300;
			msg.setPreferredSize(d);
			msg.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			jContentPane.add(msg, BorderLayout.NORTH);
			jContentPane.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes buttonPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			// The column between the buttons stays empty; the 10-pixel left inset separates Close
			// from Try Again.
			gridBagConstraints.insets = new Insets(0, 10, 0, 0);
			gridBagConstraints.gridy = 0;
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.add(getTryAgain(), gridBagConstraints1);
			buttonPanel.add(getClose(), gridBagConstraints);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes tryAgain
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getTryAgain() {
		if (tryAgain == null) {
			tryAgain = new JButton();
			tryAgain.setText("Try Again");
			tryAgain.setEnabled(false);
			tryAgain.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Restarts the check and its polling timer; the button stays disabled until
					// another failure.
					startCheck();
					tryAgain.setEnabled(false);
				}
			});
		}
		return tryAgain;
	}

	/**
	 * This method initializes close
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getClose() {
		if (close == null) {
			close = new JButton();
			close.setText("Close");
			close.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The timer is stopped before disposing so it no longer polls a closed dialog.
					if (timer != null)
						timer.stop();
					dispose();
				}
			});
		}
		return close;
	}

}
