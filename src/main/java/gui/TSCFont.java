package gui;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import util.Util;

/**
 * A font as the chart uses it: family, AWT style (plain, bold, italic), size in SVG units and
 * colour. The size is mutable and the object is shared through FontManager, so a caller that
 * changes the size must restore it.
 */
public class TSCFont {
	public static final String DEFAULT_FAMILY = "Arial";
	public static final double DEFAULT_SIZE = 12;

	protected String family;
	protected int style;
	protected double size;
	protected Color color;

	/** Built lazily by getFont and dropped whenever the size changes. */
	protected Font awtFont = null;

	public TSCFont(String family, int awtStyle, double size, Color colour) {
		this.family = (family == null || family.length() == 0) ? DEFAULT_FAMILY : family;
		// Only the bold and italic bits are kept; any other bits are dropped.
		this.style = awtStyle & (Font.BOLD | Font.ITALIC);
		this.size = size;
		this.color = (colour == null) ? Color.BLACK : colour;
	}

	/**
	 * Reads an SVG style such as "font-size: 12" or the output of getSVGStyle. Keys that are
	 * missing keep the defaults: Arial, plain, 12, black.
	 */
	public TSCFont(String svgStyle) {
		this(DEFAULT_FAMILY, Font.PLAIN, DEFAULT_SIZE, Color.BLACK);
		Map style = SVGStyleParser.parseSVGStyle(svgStyle);
		String fam = SVGStyleParser.getString(style, "font-family", null);
		if (fam != null) {
			// Only the first family of a list is used, without its quotes.
			int comma = fam.indexOf(',');
			// For a list such as "'Times New Roman', serif", only "Times New Roman" is kept.
			if (comma >= 0) fam = fam.substring(0, comma);
			fam = fam.replace("'", "").replace("\"", "").trim();
			if (fam.length() > 0) family = fam;
		}
		String sz = SVGStyleParser.getString(style, "font-size", null);
		if (sz != null) {
			double d = Util.parseLengthUnits(sz, DEFAULT_SIZE);
			// Sizes that are zero or negative leave the default of 12.
			if (d > 0) size = d;
		}
		String weight = SVGStyleParser.getString(style, "font-weight", "normal");
		// Numeric weights of 600 and above count as bold; 400 is the fallback passed to
		// parseDouble.
		if (weight.equalsIgnoreCase("bold") || weight.equalsIgnoreCase("bolder") || Util.parseDouble(weight, 400) >= 600)
			this.style |= Font.BOLD;
		String fstyle = SVGStyleParser.getString(style, "font-style", "normal");
		if (fstyle.equalsIgnoreCase("italic") || fstyle.equalsIgnoreCase("oblique"))
			this.style |= Font.ITALIC;
		Color c = parseColor(SVGStyleParser.getString(style, "fill", null));
		if (c != null) color = c;
	}

	public TSCFont(TSCFont other) {
		this(other.family, other.style, other.size, other.color);
	}

	public String getFamily() {
		return family;
	}

	/** The AWT style: Font.PLAIN, Font.BOLD, Font.ITALIC or BOLD|ITALIC. */
	public int getStyle() {
		return style;
	}

	public Color getColor() {
		return color;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		// The cached AWT font is dropped only when the size really changes.
		if (size != this.size) awtFont = null;
		this.size = size;
	}

	/** The AWT font for measuring, at the exact (fractional) size. */
	public Font getFont() {
		if (awtFont == null)
			awtFont = new Font(family, style, 1).deriveFont((float)size);
		return awtFont;
	}

	/** The font as SVG style declarations, with the colour as fill. */
	public String getSVGStyle() {
		return getSVGStyleNoColor() + " fill: #" + Util.colorToHex(color) + ";";
	}

	/** The font as SVG style declarations without the fill; it contains no TAB. */
	public String getSVGStyleNoColor() {
		// Family names that contain a space are quoted.
		String fam = family.indexOf(' ') >= 0 ? "'" + family + "'" : family;
		String ret = "font-family: " + fam + "; font-size: " + formatSize(size) + "px;";
		if ((style & Font.BOLD) != 0) ret += " font-weight: bold;";
		if ((style & Font.ITALIC) != 0) ret += " font-style: italic;";
		return ret;
	}

	public String toString() {
		return getSVGStyle();
	}

	/** Sizes are written without a locale: 12 stays "12", 10.5 is "10.5". */
	protected static String formatSize(double d) {
		// The bound keeps the cast to long exact. Larger whole values fall through to
		// Double.toString, which gives "1.0E9".
		if (d == Math.rint(d) && Math.abs(d) < 1e9) return Long.toString((long)d);
		return Double.toString(d);
	}

	/** Reads "#rrggbb", "#rgb" or "rgb(r,g,b)"; anything else gives null. */
	protected static Color parseColor(String s) {
		if (s == null) return null;
		s = s.trim();
		try {
			if (s.startsWith("#") && s.length() == 4) {
				// The short form "#abc" becomes "#aabbcc".
				s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
			}
			if (s.startsWith("#")) return Color.decode(s);
			if (s.toLowerCase().startsWith("rgb(") && s.endsWith(")")) {
				String[] parts = s.substring(4, s.length() - 1).split(",");
				if (parts.length == 3)
					return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim()));
			}
			if (s.equalsIgnoreCase("black")) return Color.BLACK;
			if (s.equalsIgnoreCase("white")) return Color.WHITE;
		} catch (IllegalArgumentException e) {
		}
		return null;
	}
}
