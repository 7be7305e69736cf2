package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel that changes the fonts of a column: one row per font slot with the family, size,
 * bold, italic and colour. Rows are added to the current add panel, which is this panel until
 * addNestedAddPanel starts a nested one.
 */
public class FontOptions extends JPanel {
	protected FontManager fm;
	protected JPanel addPanel;
	protected List<FontRow> rows = new ArrayList<FontRow>();

	/**
	 * Read once and shared by every row; getFamilyNames is synchronized, so only one caller fills
	 * it.
	 */
	private static String[] familyNames = null;

	public FontOptions(FontManager fm) {
		this.fm = fm;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		addPanel = this;
	}

	/** The panel that addOptions adds rows to. */
	public JPanel getAddPanel() {
		return addPanel;
	}

	/** Starts a nested panel inside this one; later rows go into it. */
	public JPanel addNestedAddPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		// The nested panel goes into this panel, not into the current add panel, so nesting is
		// always one level deep.
		add(p);
		addPanel = p;
		return p;
	}

	/**
	 * Adds a row for each slot. With allowInherit each row has an "Inherit" box that drops the
	 * column's own font so the enclosing column's is used; with addResetButton a button below
	 * makes every slot inherited again.
	 */
	public void addOptions(int[] slots, boolean allowInherit, boolean addResetButton) {
		for (int i = 0; i < slots.length; i++) {
			FontRow row = new FontRow(slots[i], allowInherit);
			rows.add(row);
			addPanel.add(row);
		}
		if (addResetButton) {
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton reset = new JButton(Language.translate("Reset Fonts", true));
			reset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the manager, then every row shows its inherited font again.
					fm.resetFonts();
					for (FontRow r : rows) r.updateFromManager();
				}
			});
			p.add(reset);
			addPanel.add(p);
		}
		// Rows added after the panel is shown need a new layout.
		revalidate();
	}

	protected static synchronized String[] getFamilyNames() {
		if (familyNames == null) {
			try {
				familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			} catch (Throwable t) {
				// Any failure, for example with no font support, falls back to a short list with
				// the default family and the logical families.
				familyNames = new String[] {TSCFont.DEFAULT_FAMILY, "Serif", "SansSerif", "Monospaced"};
			}
		}
		return familyNames;
	}

	/** One slot's controls. */
	protected class FontRow extends JPanel implements ActionListener, ChangeListener {
		int slot;
		JCheckBox inherit = null;
		JComboBox family = new JComboBox(getFamilyNames());
		/**
		 * Sizes run from 1 to 200 in steps of 1; the 12 is replaced by the slot's size in
		 * updateFromManager.
		 */
		JSpinner size = new JSpinner(new SpinnerNumberModel(12.0, 1.0, 200.0, 1.0));
		JCheckBox bold = new JCheckBox(Language.translate("Bold", true));
		JCheckBox italic = new JCheckBox(Language.translate("Italic", true));
		JButton color = new JButton(" ");
		Color currentColor = Color.BLACK;
		/** True while the controls are being set from the manager, so no change is stored. */
		boolean updating = false;

		FontRow(int slot, boolean allowInherit) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 1));
			this.slot = slot;
			String name = (slot >= 0 && slot < FontManager.FONT_NAMES.length) ? FontManager.FONT_NAMES[slot] : ("Font " + slot);
			JLabel label = new JLabel(Language.translate(name, true) + ":");
			label.setPreferredSize(new Dimension(170, label.getPreferredSize().height));
			add(label);
			if (allowInherit) {
				inherit = new JCheckBox(Language.translate("Inherit", true));
				inherit.addActionListener(this);
				add(inherit);
			}
			family.setEditable(false);
			add(family);
			add(size);
			add(bold);
			add(italic);
			color.setToolTipText(Language.translate("Font colour", true));
			color.setPreferredSize(new Dimension(24, 18));
			add(color);
			// The controls are filled before the listeners are added, so the initial values are
			// not stored as the slot's own font.
			updateFromManager();
			family.addActionListener(this);
			size.addChangeListener(this);
			bold.addActionListener(this);
			italic.addActionListener(this);
			color.addActionListener(this);
		}

		/** Shows the slot's current font (its own or the inherited one). */
		void updateFromManager() {
			updating = true;
			TSCFont f = fm.getFont(slot);
			boolean own = fm.isSet(slot);
			if (inherit != null) inherit.setSelected(!own);
			boolean found = false;
			for (int i = 0; i < family.getItemCount(); i++) {
				if (family.getItemAt(i).toString().equalsIgnoreCase(f.getFamily())) {
					family.setSelectedIndex(i);
					found = true;
					break;
				}
			}
			// A family not in the list is added to it, so the font's family is shown and kept when
			// the row stores.
			if (!found) {
				family.addItem(f.getFamily());
				family.setSelectedItem(f.getFamily());
			}
			size.setValue(Double.valueOf(f.getSize()));
			bold.setSelected((f.getStyle() & Font.BOLD) != 0);
			italic.setSelected((f.getStyle() & Font.ITALIC) != 0);
			currentColor = f.getColor();
			color.setBackground(currentColor);
			// With an Inherit box, the controls can be edited only while the slot has its own
			// font; without one, they always can.
			boolean editable = (inherit == null) || own;
			family.setEnabled(editable);
			size.setEnabled(editable);
			bold.setEnabled(editable);
			italic.setEnabled(editable);
			color.setEnabled(editable);
			updating = false;
		}

		/** Stores the controls' font as the slot's own font. */
		void store() {
			int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
			double sz = ((Number)size.getValue()).doubleValue();
			// Every change stores a whole new font built from all the controls, which makes the
			// slot the manager's own.
			fm.setFont(slot, new TSCFont(String.valueOf(family.getSelectedItem()), style, sz, currentColor));
		}

		public void actionPerformed(ActionEvent e) {
			if (updating) return;
			if (e.getSource() == inherit) {
				if (inherit.isSelected()) fm.setFont(slot, null);
				else fm.setFont(slot, new TSCFont(fm.getFont(slot)));
				// Refreshes the controls, which also enables or disables them to match.
				updateFromManager();
				return;
			}
			if (e.getSource() == color) {
				Color c = JColorChooser.showDialog(this, Language.translate("Font colour", true), currentColor);
				// A cancelled colour chooser returns null and changes nothing.
				if (c == null) return;
				currentColor = c;
				color.setBackground(c);
			}
			store();
		}

		public void stateChanged(ChangeEvent e) {
			if (updating) return;
			store();
		}
	}
}
