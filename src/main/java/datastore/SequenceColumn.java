package datastore;

import gui.ImageGenerator;
import gui.Settings;
import gui.StringWrappingInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

import path.ResPath;

/**
 * A sequence stratigraphy column. Each datapoint is a surface at its age: its direction (SB for a
 * sequence boundary, MFS for a maximum flooding surface, ...) is Datapoint.direction, its severity
 * the value, a number (Major 1, Medium 0.66, Minor 0.33). A sequence column (type 1) draws each
 * surface as a line whose length and weight follow its severity; a trend column (type 2) draws the
 * rise and fall between the surfaces, as a shape that widens towards each MFS by its severity and
 * narrows to the left edge at each SB. Both write the surface labels beside the shapes.
 */
public class SequenceColumn extends DataColumn {
	private static final long serialVersionUID = 1L;

	/** Part of the column width used for the lines and shapes; the labels take the rest. */
	public static final double MARK_FRACTION = 0.45;

	public static final String SB_STYLE = "stroke: rgb(200, 0, 0); ";
	public static final String MFS_STYLE = "stroke: rgb(0, 0, 200); stroke-dasharray: 6, 3; ";
	public static final String OTHER_STYLE = "stroke: black; ";
	public static final String RISE_STYLE = "stroke-width: 0.5; stroke: black; fill: rgb(130, 180, 235);";
	public static final String FALL_STYLE = "stroke-width: 0.5; stroke: black; fill: rgb(240, 205, 130);";

	/** 1 = sequence, 2 = trend */
	public int type;

	public SequenceColumn(String colName, int type) {
		super(colName);
		this.type = type;
		if (type == 2)
			iconPath = ResPath.getPath("icons.col_icon_trend");
		else
			iconPath = ResPath.getPath("icons.col_icon_sequence");
	}

	/**
	 * Reads a severity as written in a datapack or typed in the editor: Major, Medium, Minor
	 * (ignoring case) or a number. Returns null for anything else.
	 */
	public static Double parseSeverity(String s) {
		// The text must not be null. A number is accepted in any range. getSeverity caps it at 1.
		s = s.trim();
		if (s.compareToIgnoreCase("Major") == 0)
			return new Double(1.0);
		if (s.compareToIgnoreCase("Medium") == 0)
			return new Double(0.66);
		if (s.compareToIgnoreCase("Minor") == 0)
			return new Double(0.33);
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The severity of a point as a number; a point without a readable severity counts as Major. */
	public static double getSeverity(Datapoint p) {
		// Severities above 1 are drawn as 1. There is no lower bound.
		if (p.value instanceof Number)
			return Math.min(1.0, ((Number)p.value).doubleValue());
		if (p.value != null) {
			Double d = parseSeverity(p.value.toString());
			if (d != null)
				return Math.min(1.0, d.doubleValue());
		}
		// A missing or unreadable severity draws at full length and full weight.
		return 1.0;
	}

	/**
	 * The word written for a severity value: 0.75 and 1 are Major, 0.5 and 0.66 Medium, 0.25 and
	 * 0.33 Minor (the groups Converter.convertSeverity uses). Null gives an empty string, and
	 * text that is no severity is given back as it is.
	 */
	public static String getSeverityName(Object value) {
		if (value == null)
			return "";
		Double d = parseSeverity(value.toString());
		if (d == null)
			return value.toString();
		// The numbers are grouped by threshold. For example, 0.9 is Major, 0.6 Medium, and 0.4 or
		// any negative number Minor.
		if (d.doubleValue() >= 0.7)
			return "Major";
		if (d.doubleValue() >= 0.45)
			return "Medium";
		return "Minor";
	}

	protected static boolean isSB(Datapoint p) {
		return p.direction != null && p.direction.trim().compareToIgnoreCase("SB") == 0;
	}

	protected static boolean isMFS(Datapoint p) {
		return p.direction != null && p.direction.trim().compareToIgnoreCase("MFS") == 0;
	}

	/** How far right (0..1 of the mark width) the trend shape reaches at this surface. */
	protected static double getTrendLevel(Datapoint p) {
		// At an SB the shape reaches the left edge. An MFS reaches its full severity. Any other
		// surface reaches half, so a Medium one reaches 0.33.
		if (isSB(p))
			return 0.0;
		if (isMFS(p))
			return getSeverity(p);
		return getSeverity(p) / 2;
	}

	public void drawData(ImageGenerator ig, double startx, double starty, double width, double height,
			Settings settings) {
		super.drawData(ig, startx, starty, width, height, settings);

		Vector<Datapoint> points = new Vector<Datapoint>();
		Iterator iter = getDrawingData();
		while (iter.hasNext())
			points.add((Datapoint)iter.next());

		double markWidth = width * MARK_FRACTION;
		double labelX = startx + markWidth + LABEL_GAP;
		double labelWidth = width - markWidth - LABEL_GAP;

		// Shapes reaching past the window are cut at the column's data area.
		String cp = ig.pushClipPath();
		ig.drawRect(startx, starty, width, height, null);
		ig.popClipPath();
		ig.pushGrouping();
		ig.setClipPath(cp);

		if (type == 2) {
			// One shape between each pair of neighbouring surfaces (a above, b below). Pairs
			// entirely above or below the window are skipped.
			for (int i = 1; i < points.size(); i++) {
				Datapoint a = points.get(i - 1);
				Datapoint b = points.get(i);
				// A pair is skipped only when it lies wholly outside the window. This relies on a
				// being above b, as in the drawing data's order.
				if (settings.isAbove(b.baseAge) || settings.isBelow(a.baseAge))
					continue;
				double ya = ImageGenerator.getYFromYear(a.baseAge, starty, settings);
				double yb = ImageGenerator.getYFromYear(b.baseAge, starty, settings);
				double xa = startx + markWidth * getTrendLevel(a);
				double xb = startx + markWidth * getTrendLevel(b);
				// two neighbouring SBs enclose nothing
				if (xa == startx && xb == startx)
					continue;
				// Going up in time, a shape that widens is a rise, one that narrows a fall.
				ig.drawPolygon(new double[] { startx, xb, xa, startx },
						new double[] { yb, yb, ya, ya },
						(xa >= xb) ? RISE_STYLE : FALL_STYLE);
			}
		}

		for (int i = 0; i < points.size(); i++) {
			Datapoint p = points.get(i);
			if (settings.isAbove(p.baseAge) || settings.isBelow(p.baseAge))
				continue;
			double y = ImageGenerator.getYFromYear(p.baseAge, starty, settings);
			double severity = getSeverity(p);

			if (type != 2) {
				String style = isSB(p) ? SB_STYLE : (isMFS(p) ? MFS_STYLE : OTHER_STYLE);
				// The length and weight both follow the severity. Major is a full-length 3-point
				// line, Minor (0.33) a third of the length at about 1.66 points.
				ig.drawLine(startx, y, startx + markWidth * severity, y,
						style + "stroke-width: " + (1.0 + 2.0 * severity) + ";");
			}

			// The label, or the direction when there is none, is centred on the surface's age.
			String text = p.label;
			if (text == null || text.trim().length() == 0)
				text = p.direction;
			if (text != null && text.trim().length() > 0) {
				StringWrappingInfo swi = ig.getSWIOneLine(text, fonts.getFont(4), StringWrappingInfo.HORIZONTAL, fileInfo);
				ig.drawString(swi, labelX, y - swi.getHeight() / 2, labelWidth, swi.getHeight(), ImageGenerator.POS_TOP_LEFT);
			}

			if (settings.doPopups) {
				String popupData = "<h3><u>" + (p.label == null ? "" : p.label)
						+ " ( Age: " + getAgeLabel(p.baseAge, p.isAgeInteger) + " )</u></h3>"
						+ (p.direction == null ? "" : p.direction) + " " + getSeverityName(p.value)
						+ "<br/>" + (p.popup == null ? " " : p.popup);
				ig.pushGrouping();
				ig.doPopupThings(popupData, fileInfo);
				// The hover band is 6 points high, centred on the surface.
				ig.drawRect(startx, y - 3, width, 6, "stroke-width: 0; opacity: 0.5; fill: red;");
				ig.popGrouping();
			}
		}
		ig.popGrouping();

		drawOverlays(ig, startx, starty, width, height, settings);
	}

	/**
	 * Writes the column: the header with the keyword sequence or trend, then one row per surface,
	 * TAB label TAB direction TAB age TAB severity [TAB popup].
	 */
	public void write(Writer w) throws IOException {
		if (type == 2)
			writeHeader(w, "trend");
		else
			writeHeader(w, "sequence");

		Iterator iter = getData();
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			w.write("\t" + (p.label == null ? "" : p.label)
					+ "\t" + (p.direction == null ? "" : p.direction)
					+ "\t" + Double.toString(p.baseAge)
					+ "\t" + getSeverityName(p.value));
			if (p.popup != null) {
				// The tab is written only before a popup, so rows without one have four fields.
				w.write("\t");
				writeRichText(w, p.popup);
			}
			w.write("\r\n");
		}

		writeOverlaysAndUnderlays(w);
	}

	protected DataColumn.TableInterpreter createTableInterpreter() {
		return new TableInterpreter();
	}

	public class TableInterpreter extends DataColumn.TableInterpreter {
		public TableInterpreter() {
			super(new String[] { "Label", "Direction", "Age", "Severity", "Popup" },
				new Class[] { String.class, String.class, Double.class, String.class, String.class },
				new String[] {
					"The text shown at that surface",
					"SB for a sequence boundary, MFS for a maximum flooding surface",
					"Age of the surface",
					"Major, Medium or Minor (or a number from 0 to 1)",
					"Text of popup window."
				});
		}

		public Object getValue(Datapoint p, int col) {
			switch (col) {
				case 0: return p.label;
				case 1: return p.direction;
				case 2: return new Double(p.baseAge);
				case 3: return getSeverityName(p.value);
				case 4: return p.popup;
			}
			return null;
		}

		public void setValue(Datapoint p, Object value, int col) {
			if (value == null) value = "";
			switch (col) {
				case 0:
					p.label = value.toString();
					break;
				case 1:
					p.direction = value.toString().trim();
					break;
				case 2:
					// the age column of the base interpreter
					super.setValue(p, value, 1);
					break;
				case 3:
					// text that is no severity leaves the old one
					Double severity = parseSeverity(value.toString());
					if (severity != null)
						p.value = severity;
					break;
				case 4:
					p.popup = value.toString();
					break;
			}
		}

		/** A new row is a major sequence boundary. */
		public Datapoint createEmptyDatapoint() {
			Datapoint p = new Datapoint();
			p.direction = "SB";
			p.value = new Double(1.0);
			return p;
		}
	}
}
