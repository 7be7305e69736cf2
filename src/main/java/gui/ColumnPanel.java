/*
 * Builds a Swing panel with a heading label on top and a grid of caption and control pairs below
 * it. The controls are public fields with no listeners attached here, so the surrounding code
 * fills them and reads them back directly.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options of one LAS curve in LASConverterGUI: the point column it becomes.
 */
public class ColumnPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public JLabel columnLabel = new JLabel();
	public JTextField titleText = new JTextField(12);
	public JTextField widthText = new JTextField(6);
	public JTextField lowText = new JTextField(6);
	public JTextField highText = new JTextField(6);
	public JTextField fillColorText = new JTextField(8);
	public JTextField colorText = new JTextField(8);
	/**
	 * Each combo box starts on its first option, so a fresh panel reads rect, line and
	 * notsmoothed.
	 */
	public JComboBox<String> pointCombo = new JComboBox<String>(new String[] {"rect", "circle", "cross", "nopoints"});
	public JComboBox<String> lineCombo = new JComboBox<String>(new String[] {"line", "noline"});
	public JComboBox<String> smoothedCombo = new JComboBox<String>(new String[] {"notsmoothed", "smoothed"});

	public ColumnPanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(columnLabel, BorderLayout.NORTH);

		// Zero rows lets GridLayout add rows as needed, and six columns hold three caption and
		// control pairs per row. The 18 components here make three full rows.
		JPanel fields = new JPanel(new GridLayout(0, 6, 5, 2));
		fields.add(new JLabel("Title:"));
		fields.add(titleText);
		fields.add(new JLabel("Width:"));
		fields.add(widthText);
		fields.add(new JLabel("Points:"));
		fields.add(pointCombo);
		fields.add(new JLabel("Low:"));
		fields.add(lowText);
		fields.add(new JLabel("High:"));
		fields.add(highText);
		fields.add(new JLabel("Line:"));
		fields.add(lineCombo);
		fields.add(new JLabel("Fill (R/G/B):"));
		fields.add(fillColorText);
		fields.add(new JLabel("Background (R/G/B):"));
		fields.add(colorText);
		fields.add(new JLabel("Curve:"));
		fields.add(smoothedCombo);
		add(fields, BorderLayout.CENTER);
	}
}
