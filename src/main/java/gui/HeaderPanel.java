/*
 * Builds a Swing panel with a file name label on top and a grid of captioned text fields below.
 * The fields are public and have no listeners here, so the surrounding code fills and reads them
 * directly.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options of the whole datapack in LASConverterGUI: the LAS file's name, the age (depth) unit,
 * top, base, vertical scale and chart title.
 */
public class HeaderPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public JLabel fileNameLabel = new JLabel();
	public JTextField ageUnitText = new JTextField(6);
	public JTextField topText = new JTextField(8);
	public JTextField baseText = new JTextField(8);
	public JTextField scaleText = new JTextField(8);
	public JTextField titleText = new JTextField(12);

	public HeaderPanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(fileNameLabel, BorderLayout.NORTH);

		// This is the same six-column grid as the column options. Its ten components make two
		// rows, and the second row leaves its last two cells empty.
		JPanel fields = new JPanel(new GridLayout(0, 6, 5, 2));
		fields.add(new JLabel("Title:"));
		fields.add(titleText);
		fields.add(new JLabel("Age unit:"));
		fields.add(ageUnitText);
		fields.add(new JLabel("Scale (cm/unit):"));
		fields.add(scaleText);
		fields.add(new JLabel("Top:"));
		fields.add(topText);
		fields.add(new JLabel("Base:"));
		fields.add(baseText);
		add(fields, BorderLayout.CENTER);
	}
}
