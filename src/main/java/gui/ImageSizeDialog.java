package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

import util.Util;

/**
 * The dialog that asks for the size of a raster image (PNG or JPEG) of a chart. The width and the
 * height keep the chart's aspect ratio; the size can be given in pixels, or in centimetres or inches
 * with a resolution.
 *
 * Usage: <code>ImageSizeDialog d = new ImageSizeDialog(frame, doc); d.setVisible(true);
 * RasterSave.RasterSaveOptions rso = d.getOptions();</code> (null when cancelled).
 */
public class ImageSizeDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final int PIXELS = 0;
	public static final int CENTIMETERS = 1;
	public static final int INCHES = 2;
	/** SVG user units per inch: one unit of the chart is a typographic point. */
	public static final double SVG_UNITS_PER_INCH = 72.0;

	/** The size of an SVG document, in SVG units and in a chosen unit. */
	public static class ImageInfo {
		/** width / height */
		public double aspect = 1;
		/** Size in SVG user units, which is the size in pixels at 100% zoom. */
		public double svgWidth = 0, svgHeight = 0;
		/** Size in the current unit (PIXELS at first). */
		public double unitWidth = 0, unitHeight = 0;
		public int unit = PIXELS;

		public ImageInfo(SVGDocument doc) {
			Element root = doc.getDocumentElement();
			svgWidth = parseLength(root.getAttribute("width"));
			svgHeight = parseLength(root.getAttribute("height"));
			String vb = root.getAttribute("viewBox").trim();
			// The viewBox fills only a side whose width or height attribute is missing, zero, a
			// percentage or unreadable. Its third and fourth numbers are the width and height.
			if ((svgWidth <= 0 || svgHeight <= 0) && vb.length() > 0) {
				String[] parts = vb.split("[\\s,]+");
				if (parts.length == 4) {
					if (svgWidth <= 0)
						svgWidth = Util.parseDouble(parts[2], 0);
					if (svgHeight <= 0)
						svgHeight = Util.parseDouble(parts[3], 0);
				}
			}
			// With no usable size the aspect stays 1, so width and height are then linked one to
			// one.
			if (svgWidth > 0 && svgHeight > 0)
				aspect = svgWidth / svgHeight;
			unitWidth = svgWidth;
			unitHeight = svgHeight;
		}

		/** Converts unitWidth and unitHeight from the current unit to PIXELS, CENTIMETERS or INCHES. */
		public void convertTo(int newUnit) {
			double factor = unitsPerInch(unit) == 0 ? 1 : unitsPerInch(newUnit) / unitsPerInch(unit);
			unitWidth *= factor;
			unitHeight *= factor;
			unit = newUnit;
		}

		public static double unitsPerInch(int unit) {
			switch (unit) {
			case CENTIMETERS: return 2.54;
			case INCHES: return 1.0;
			default: return SVG_UNITS_PER_INCH;
			}
		}

		/** An SVG length ("100", "100px", "2in" ...) in SVG user units; 0 when it can't be read. */
		protected static double parseLength(String s) {
			if (s == null)
				return 0;
			s = s.trim();
			double mult = 1;
			// Factors to SVG user units at 72 per inch: 1 cm = 72 / 2.54 ≈ 28.35 and 1 pc = 12 pt.
			// Every suffix has two letters, which the substring below relies on.
			String[][] units = { {"px", "1"}, {"pt", "1"}, {"in", "72"}, {"cm", "28.3464567"}, {"mm", "2.83464567"}, {"pc", "12"} };
			for (int i = 0; i < units.length; i++) {
				if (s.endsWith(units[i][0])) {
					mult = Double.parseDouble(units[i][1]);
					s = s.substring(0, s.length() - 2).trim();
					break;
				}
			}
			// A percentage depends on a viewport that isn't known here, so it counts as unreadable
			// and the viewBox is used instead.
			if (s.endsWith("%"))
				return 0;
			return Util.parseDouble(s, 0) * mult;
		}
	}

	protected ImageInfo info;
	protected RasterSave.RasterSaveOptions options = null;

	protected JComboBox unitBox = new JComboBox(new String[] { "pixels", "centimeters", "inches" });
	protected JSpinner widthSpin, heightSpin, dpiSpin;
	protected boolean updating = false;

	public ImageSizeDialog(Frame owner, SVGDocument doc) {
		super(owner, "Image Size", true);
		info = new ImageInfo(doc);

		// Math.max keeps the starting value at 1 or more when the document gives no size. This
		// stays inside the model's 0.01 lower bound.
		widthSpin = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.ceil(info.svgWidth)), 0.01, 1e6, 1.0));
		heightSpin = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.ceil(info.svgHeight)), 0.01, 1e6, 1.0));
		dpiSpin = new JSpinner(new SpinnerNumberModel(SVG_UNITS_PER_INCH, 1.0, 10000.0, 1.0));
		dpiSpin.setEnabled(false);

		widthSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updating) return;
				updating = true;
				// Height follows width through the aspect ratio. The updating flag makes
				// heightSpin's own listener return, so the change doesn't set width back and let
				// rounding drift the typed value.
				heightSpin.setValue(Double.valueOf(value(widthSpin) / info.aspect));
				updating = false;
			}
		});
		heightSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updating) return;
				updating = true;
				widthSpin.setValue(Double.valueOf(value(heightSpin) * info.aspect));
				updating = false;
			}
		});
		unitBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The size stays the same on paper: the numbers are converted to the new unit.
				info.unitWidth = value(widthSpin);
				info.unitHeight = value(heightSpin);
				int newUnit = unitBox.getSelectedIndex();
				// Pixels convert through the dpi spinner, not through unitsPerInch(PIXELS). For
				// example, 720 px at 72 dpi is 10 in, which is 25.4 cm.
				if (info.unit == PIXELS || newUnit == PIXELS) {
					// Pixels and lengths are related through the resolution.
					double dpi = value(dpiSpin);
					double inchW = info.unit == PIXELS ? info.unitWidth / dpi : info.unitWidth / ImageInfo.unitsPerInch(info.unit);
					double inchH = info.unit == PIXELS ? info.unitHeight / dpi : info.unitHeight / ImageInfo.unitsPerInch(info.unit);
					double perInch = newUnit == PIXELS ? dpi : ImageInfo.unitsPerInch(newUnit);
					info.unitWidth = inchW * perInch;
					info.unitHeight = inchH * perInch;
					info.unit = newUnit;
				} else {
					info.convertTo(newUnit);
				}
				// The resolution only matters when the size is a length.
				dpiSpin.setEnabled(newUnit != PIXELS);
				// The flag stops the two setValue calls below from rescaling each other through
				// the aspect ratio.
				updating = true;
				widthSpin.setValue(Double.valueOf(info.unitWidth));
				heightSpin.setValue(Double.valueOf(info.unitHeight));
				updating = false;
			}
		});

		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Units:"));
		fields.add(unitBox);
		fields.add(new JLabel("Width:"));
		fields.add(widthSpin);
		fields.add(new JLabel("Height:"));
		fields.add(heightSpin);
		fields.add(new JLabel("Resolution (dpi):"));
		fields.add(dpiSpin);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing the window without a button leaves options unchanged, which is null on
				// the first showing.
				options = getPixelSize();
				setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				options = null;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel("  Size of the image (the aspect ratio is kept):"), BorderLayout.NORTH);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The size now in the fields, in pixels. */
	protected RasterSave.RasterSaveOptions getPixelSize() {
		RasterSave.RasterSaveOptions rso = new RasterSave.RasterSaveOptions();
		double w = value(widthSpin), h = value(heightSpin);
		// For example, 10 cm at 300 dpi gives 10 / 2.54 * 300 ≈ 1181.1, which is rounded up to
		// 1182 px.
		if (unitBox.getSelectedIndex() != PIXELS) {
			double perInch = ImageInfo.unitsPerInch(unitBox.getSelectedIndex());
			w = w / perInch * value(dpiSpin);
			h = h / perInch * value(dpiSpin);
		}
		// Rounding up and the floor of 1 keep the image at least one pixel wide and high.
		rso.width = Math.max(1, (int)Math.ceil(w));
		rso.height = Math.max(1, (int)Math.ceil(h));
		return rso;
	}

	/** The size chosen with OK (width and height in pixels), or null when the dialog was cancelled. */
	public RasterSave.RasterSaveOptions getOptions() {
		return options;
	}

	protected static double value(JSpinner s) {
		return ((Number)s.getValue()).doubleValue();
	}
}
