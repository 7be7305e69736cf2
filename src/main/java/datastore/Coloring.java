package datastore;

import gui.ErrorHandler;
import gui.ImageGenerator;
import gui.SVGStyleParser;
import gui.Settings;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import path.ResPath;

import util.FileUtils;
import util.Util;

/**
 * The background coloring of a column: either one color, or a chronostratigraphic scheme
 * (USGS or UNESCO) that colors by age, or by unit name for the NAMED schemes. The scheme
 * tables come from the resource settings_xml/coloring.xml.
 */
public class Coloring {

	private static final int ONE_COLOR = 0;
	private static final int SCHEME_USGS = 1;
	private static final int SCHEME_UNESCO = 2;

	/** The schemes; columns and the Datastore compare against these by identity. */
	public static final Coloring USGS = new Coloring(SCHEME_USGS, false);
	public static final Coloring UNESCO = new Coloring(SCHEME_UNESCO, false);
	public static final Coloring NAMED_USGS = new Coloring(SCHEME_USGS, true);
	public static final Coloring NAMED_UNESCO = new Coloring(SCHEME_UNESCO, true);

	/** The single color, or null for a scheme **/
	public Color oneColor = null;

	/** The scheme this coloring was copied from, or null **/
	public Coloring setFrom = null;

	/** Whether colors are looked up by unit name first **/
	public boolean useNamed = false;

	private int scheme = ONE_COLOR;

	/** One chronostratigraphic unit of the table **/
	private static class ChronoUnit {
		String name;
		int level;
		double top, base;
		Color usgs, unesco;
	}

	private static List<ChronoUnit> table = null;

	/** A coloring with one color **/
	public Coloring(Color c) {
		oneColor = c;
	}

	private Coloring(int scheme, boolean named) {
		this.scheme = scheme;
		useNamed = named;
	}

	/** Reads the unit table once; a missing or broken resource leaves it empty. **/
	private static synchronized List<ChronoUnit> getTable() {
		if (table != null)
			return table;
		table = new ArrayList<ChronoUnit>();
		try {
			InputStream in = FileUtils.getInputStream(ResPath.getPath("settings_xml.coloring"));
			if (in == null)
				throw new Exception("coloring table " + ResPath.getPath("settings_xml.coloring") + " not found");
			Document doc;
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			NodeList nl = doc.getElementsByTagName("unit");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				ChronoUnit u = new ChronoUnit();
				u.name = e.getAttribute("name").trim();
				u.level = Integer.parseInt(e.getAttribute("level").trim());
				u.top = Double.parseDouble(e.getAttribute("top").trim());
				u.base = Double.parseDouble(e.getAttribute("base").trim());
				u.usgs = parseColor(e.getAttribute("usgs"));
				u.unesco = parseColor(e.getAttribute("unesco"));
				table.add(u);
			}
		} catch (Exception e) {
			ErrorHandler.printException(e, "Could not read the chronostratigraphic color table");
		}
		return table;
	}

	private Color getUnitColor(ChronoUnit u) {
		return (scheme == SCHEME_UNESCO) ? u.unesco : u.usgs;
	}

	/**
	 * The color of the unit with this name (ignoring case), or null if the table has no such
	 * unit. A one-color coloring gives its color.
	 */
	public Color getColor(String unitName) {
		if (scheme == ONE_COLOR)
			return oneColor;
		if (unitName == null)
			return null;
		String n = unitName.trim();
		for (ChronoUnit u : getTable()) {
			if (u.name.equalsIgnoreCase(n))
				return getUnitColor(u);
		}
		return null;
	}

	/**
	 * The color for an interval: that of the finest unit that covers at least 90% of it. A single
	 * age (topAge == baseAge) takes the unit just above it. Null outside the table.
	 */
	public Color getColor(double topAge, double baseAge) {
		if (scheme == ONE_COLOR)
			return oneColor;
		if (topAge > baseAge) {
			double t = topAge;
			topAge = baseAge;
			baseAge = t;
		}
		double length = baseAge - topAge;
		ChronoUnit best = null;
		double bestOverlap = -1;
		for (ChronoUnit u : getTable()) {
			double overlap;
			if (length <= 1e-9) {
				if (!(u.top < topAge && topAge <= u.base) && !(topAge == 0 && u.top == 0))
					continue;
				overlap = 0;
			} else {
				overlap = Math.min(baseAge, u.base) - Math.max(topAge, u.top);
				if (overlap < 0.9 * length)
					continue;
			}
			if (best == null || u.level > best.level || (u.level == best.level && overlap > bestOverlap)) {
				best = u;
				bestOverlap = overlap;
			}
		}
		return (best == null) ? null : getUnitColor(best);
	}

	/**
	 * Paints the background of a column: one rectangle in the single color, or the bands of the
	 * scheme's units down to maxChronostratLevel (coarse units first, finer ones over them).
	 */
	public void drawColoring(ImageGenerator ig, double x, double y, double w, double h, Settings settings, int maxChronostratLevel) {
		if (scheme == ONE_COLOR) {
			if (oneColor == null)
				drawDefaultColoring(ig, x, y, w, h, settings);
			else
				ig.drawRect(x, y, w, h, "stroke-width: 0; " + getFillStyle(oneColor));
			return;
		}
		drawDefaultColoring(ig, x, y, w, h, settings);
		double top = settings.topAge;
		double base = settings.baseAge;
		if (base <= top)
			return;
		double factor = h / (base - top);
		List<ChronoUnit> units = getTable();
		int maxLevel = 0;
		for (ChronoUnit u : units)
			maxLevel = Math.max(maxLevel, u.level);
		for (int level = 1; level <= Math.min(maxLevel, maxChronostratLevel); level++) {
			for (ChronoUnit u : units) {
				if (u.level != level || u.base <= top || u.top >= base)
					continue;
				Color c = getUnitColor(u);
				if (c == null)
					continue;
				double y1 = y + (Math.max(u.top, top) - top) * factor;
				double y2 = y + (Math.min(u.base, base) - top) * factor;
				ig.drawRect(x, y1, w, y2 - y1, "stroke-width: 0; " + getFillStyle(c));
			}
		}
	}

	/** Paints the background of a column that has no coloring: plain white. **/
	public static void drawDefaultColoring(ImageGenerator ig, double x, double y, double w, double h, Settings settings) {
		ig.drawRect(x, y, w, h, "stroke-width: 0; " + getFillStyle(Color.white));
	}

	/** rgb(r,g,b), for use after "fill: " or "stop-color:" **/
	public static String getStyleRGB(Color c) {
		return "rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
	}

	/** A complete fill declaration, with the opacity of a translucent color **/
	public static String getStyle(Color c) {
		if (c == null)
			return "fill: none;";
		String s = getFillStyle(c);
		if (c.getAlpha() < 255)
			s += " fill-opacity: " + (c.getAlpha() / 255.0) + ";";
		return s;
	}

	/** A complete fill declaration **/
	public static String getFillStyle(Color c) {
		if (c == null)
			return "fill: none;";
		return "fill: " + getStyleRGB(c) + ";";
	}

	/** #rrggbb, which Color.decode reads back **/
	public static String getCSScolor(Color c) {
		return "#" + Util.colorToHex(c);
	}

	/** #rrggbb for HTML text **/
	public static String getHTMLColor(Color c) {
		return "#" + Util.colorToHex(c);
	}

	/** The text getColorFromStyle reads back; "none" for null **/
	public static String getColorStyle(Color c) {
		if (c == null)
			return "none";
		return getStyleRGB(c);
	}

	/**
	 * Reads a color written by getColorStyle, or a style string holding fill, stroke or
	 * stop-color. Null for "none" or text that is not a color.
	 */
	public static Color getColorFromStyle(String style) {
		if (style == null)
			return null;
		String s = style.trim();
		if (s.indexOf(':') >= 0) {
			Map m = SVGStyleParser.parseSVGStyle(s);
			String[] keys = { "fill", "stroke", "stop-color", "color" };
			s = null;
			for (int i = 0; i < keys.length && s == null; i++) {
				if (m.get(keys[i]) != null)
					s = m.get(keys[i]).toString();
			}
		}
		return parseColor(s);
	}

	/** Parses rgb(r,g,b), #rrggbb or R/G/B; null otherwise **/
	private static Color parseColor(String s) {
		if (s == null)
			return null;
		s = s.trim();
		try {
			if (s.startsWith("#"))
				return Color.decode(s);
			String[] parts = null;
			if (s.toLowerCase().startsWith("rgb(") && s.endsWith(")"))
				parts = s.substring(4, s.length() - 1).split(",");
			else if (s.indexOf('/') >= 0)
				parts = s.split("/");
			if (parts == null || parts.length != 3)
				return null;
			return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Parses what toString writes: USGS, UNESCO, USGS-NAMED, UNESCO-NAMED (CHRONOSTRAT is
	 * USGS), or one color as R/G/B, #rrggbb or rgb(r,g,b). Null if the text is none of these.
	 */
	public static Coloring getColoring(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		if (s.equalsIgnoreCase("USGS") || s.equalsIgnoreCase("CHRONOSTRAT"))
			return USGS;
		if (s.equalsIgnoreCase("UNESCO"))
			return UNESCO;
		if (s.equalsIgnoreCase("USGS-NAMED"))
			return NAMED_USGS;
		if (s.equalsIgnoreCase("UNESCO-NAMED"))
			return NAMED_UNESCO;
		Color c = parseColor(s);
		if (c == null)
			return null;
		return new Coloring(c);
	}

	/** Reads the coloring stored in a setting element by writeSettings; null if it is empty **/
	public static Coloring readSettings(Element setting, Settings settings) {
		String text = setting.getTextContent();
		if (text == null || text.trim().length() == 0)
			return null;
		return getColoring(text);
	}

	/** Stores this coloring as the text of the setting element **/
	public void writeSettings(Element setting, Document doc) {
		setting.appendChild(doc.createTextNode(toString()));
	}

	/** USGS, UNESCO, USGS-NAMED, UNESCO-NAMED or R/G/B; what getColoring reads back **/
	public String toString() {
		if (scheme == SCHEME_USGS)
			return useNamed ? "USGS-NAMED" : "USGS";
		if (scheme == SCHEME_UNESCO)
			return useNamed ? "UNESCO-NAMED" : "UNESCO";
		if (oneColor == null)
			return "nocolor";
		return oneColor.getRed() + "/" + oneColor.getGreen() + "/" + oneColor.getBlue();
	}
}
