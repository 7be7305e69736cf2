package datastore;

import gui.ImageGenerator;
import gui.Language;
import gui.RichText;
import gui.Settings;
import gui.StringWrappingInfo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import path.ResPath;

/**
 * A column of taxon ranges: the rows of one label give the ages at which the taxon is
 * recorded, and one bar per label is drawn from its youngest to its oldest age. Each row's
 * abundance styles the part of the bar above it; a row of type TOP only marks the top.
 */
public class RangeColumn extends DataColumn {
	private static final long serialVersionUID = 1L;

	public static final String TOP = "TOP";

	/** Font slot of the range labels **/
	public static final int LABEL_FONT = 9;

	/** Widest bar, in points **/
	public static final double MAX_BAR_WIDTH = 6;

	/** Abundance words and the share of the widest bar each is drawn with **/
	public static final String[] ABUNDANCES = { "flood", "abundant", "common", "frequent", "rare", "sample", "conjectured", "missing" };
	public static final double[] ABUNDANCE_WIDTHS = { 1.0, 0.8, 0.6, 0.45, 0.3, 0.3, 0.2, 0 };

	/** Shortens "species|phenon" labels to their first word when drawing (see RichText) **/
	public boolean speciesPhenonTreeDrawing = false;

	/** A datapoint of a range column; type is the abundance (or TOP). **/
	public static class RCDatapoint extends Datapoint {
		public String type = null;

		public RCDatapoint() {
		}

		/** Copies a datapoint; a plain one gives its value as the abundance **/
		public RCDatapoint(Datapoint dp) {
			super(dp);
			// A copy keeps the abundance. A plain datapoint's value text is taken as the
			// abundance.
			if (dp instanceof RCDatapoint)
				type = ((RCDatapoint)dp).type;
			else if (dp.value != null)
				type = dp.value.toString();
		}

		public RCDatapoint copy() {
			return new RCDatapoint(this);
		}
	}

	public RangeColumn(String colName) {
		super(colName);
		iconPath = ResPath.getPath("icons.col_icon_range");
	}

	/**
	 * Every point is kept as an RCDatapoint. The abundance is also the value (so the JSON
	 * writer keeps it); TOP marks a breaker.
	 */
	public void addData(Datapoint dp) {
		RCDatapoint rc;
		if (dp instanceof RCDatapoint)
			rc = (RCDatapoint)dp;
		else
			rc = new RCDatapoint(dp);
		// A type missing from the point is taken from its value and then trimmed.
		if (rc.type == null && rc.value != null)
			rc.type = rc.value.toString();
		if (rc.type != null)
			rc.type = rc.type.trim();
		// A breaker with no abundance is a TOP.
		if ((rc.type == null || rc.type.length() == 0) && rc.breaker)
			rc.type = TOP;
		// "top" in any case becomes TOP and always makes the point a breaker.
		if (rc.type != null && rc.type.equalsIgnoreCase(TOP)) {
			rc.type = TOP;
			rc.breaker = true;
		}
		// The value mirrors the type, and is null when there is no type.
		rc.value = rc.type;
		super.addData(rc);
	}

	/** The share of the widest bar for an abundance; common for unknown or empty words **/
	public static double getAbundanceWidth(String type) {
		if (type != null) {
			for (int i = 0; i < ABUNDANCES.length; i++) {
				// Matching ignores case and surrounding spaces. "missing" gives 0, so no bar is
				// drawn.
				if (ABUNDANCES[i].equalsIgnoreCase(type.trim()))
					return ABUNDANCE_WIDTHS[i];
			}
		}
		return 0.6;
	}

	/** One label's rows, youngest first **/
	protected static class Range {
		String label;
		List<RCDatapoint> points = new ArrayList<RCDatapoint>();

		/**
		 * The points keep the order of the drawing data. Top and base are its first and last
		 * points, so they are the youngest and oldest only if that data runs from young to old. A
		 * Range always has at least one point.
		 */
		double top() {
			return points.get(0).baseAge;
		}

		double base() {
			return points.get(points.size() - 1).baseAge;
		}
	}

	/** The ranges of the drawing data, ordered by their oldest age, oldest first **/
	protected List<Range> getRanges() {
		// The map keeps the labels in first-seen order. Collections.sort is stable, so ranges with
		// equal bases stay in that order.
		LinkedHashMap<String, Range> map = new LinkedHashMap<String, Range>();
		Iterator iter = getDrawingData();
		while (iter.hasNext()) {
			RCDatapoint p = (RCDatapoint)iter.next();
			// All unlabelled points share one range under the empty key.
			String key = (p.label == null) ? "" : p.label;
			Range r = map.get(key);
			if (r == null) {
				r = new Range();
				r.label = key;
				map.put(key, r);
			}
			r.points.add(p);
		}
		List<Range> ranges = new ArrayList<Range>(map.values());
		Collections.sort(ranges, new Comparator<Range>() {
			public int compare(Range a, Range b) {
				// The larger age is the older one, so the ranges run from oldest base to youngest.
				return Double.compare(b.base(), a.base());
			}
		});
		return ranges;
	}

	/**
	 * Draws the background (unless MetaColumn has just drawn the interval column behind this
	 * one), the underlays, one bar per label that reaches into the time window, then the
	 * overlays. Each label gets an equal lane; its name is written upwards above the bar.
	 */
	public void drawData(ImageGenerator ig,
                         double startx, double starty, double width, double height,
                         Settings settings) {
		if (setColBG)
			drawDataOverIntervalColumn(ig, startx, starty, width, height, settings);
		else
			super.drawData(ig, startx, starty, width, height, settings);

		if (settings.baseAge <= settings.topAge) {
			drawOverlays(ig, startx, starty, width, height, settings);
			return;
		}
		List<Range> visible = new ArrayList<Range>();
		for (Range r : getRanges()) {
			// A range is kept if it overlaps the window: its top is not below it and its base is
			// not above it.
			if (!settings.isBelow(r.top()) && !settings.isAbove(r.base()))
				visible.add(r);
		}
		if (visible.size() > 0) {
			double factor = height / (settings.baseAge - settings.topAge);
			double laneWidth = width / visible.size();
			// Each lane is an equal share of the width. The bar is at most MAX_BAR_WIDTH and
			// leaves the padding share of the lane free. For example, a width of 20 with 5 ranges
			// gives 4-point lanes, and a padding of 0.25 gives 3-point bars.
			double barMax = Math.min(MAX_BAR_WIDTH, laneWidth * (1 - RangeColumnWidthPadding));
			for (int i = 0; i < visible.size(); i++)
				drawRange(ig, startx + i * laneWidth, starty, laneWidth, height, barMax, factor, visible.get(i), settings);
		}
		drawOverlays(ig, startx, starty, width, height, settings);
	}

	private double ageToY(double age, double starty, double height, double factor, Settings settings) {
		double y = starty + (age - settings.topAge) * factor;
		// The age is clamped to the data area, so a range reaching past the window stops at its
		// edge.
		return Math.max(starty, Math.min(starty + height, y));
	}

	/** Draws one label's bar, its name, its age labels and its popup in its lane **/
	protected void drawRange(ImageGenerator ig, double lanex, double starty, double laneWidth, double height,
	                         double barMax, double factor, Range r, Settings settings) {
		// The bar's centre sits half the widest bar plus 1 point in from the lane's left edge.
		double cx = lanex + barMax / 2 + 1;
		double yTop = ageToY(r.top(), starty, height, factor, settings);
		double yBase = ageToY(r.base(), starty, height, factor, settings);

		if (r.points.size() == 1) {
			// a single record: a dot
			ig.drawCircle(cx, yTop, Math.max(barMax / 2, 1.5), "stroke-width: 0; fill: black;");
		}
		for (int i = 1; i < r.points.size(); i++) {
			RCDatapoint p = r.points.get(i);
			double y1 = ageToY(r.points.get(i - 1).baseAge, starty, height, factor, settings);
			double y2 = ageToY(p.baseAge, starty, height, factor, settings);
			// Segments of zero height are skipped. These include segments whose ends are both
			// clamped to the same edge.
			if (y2 <= y1)
				continue;
			String type = (p.type == null) ? "" : p.type;
			// The segment from the previous (younger) point down to this one takes this point's
			// abundance. The youngest point's type never styles a segment.
			double w = barMax * getAbundanceWidth(type);
			// A "missing" abundance leaves a gap in the bar.
			if (type.equalsIgnoreCase("missing"))
				continue;
			if (type.equalsIgnoreCase("conjectured")) {
				ig.drawLine(cx, y1, cx, y2, "stroke-width: 1; stroke: black; fill: none; " + Settings.getStroke(Datapoint.DASHED_LINE));
			} else if (type.equalsIgnoreCase("sample")) {
				// A sample line is at least 0.5 points thick.
				ig.drawLine(cx, y1, cx, y2, "stroke-width: " + Math.max(w, 0.5) + "; stroke: black; fill: none; " + Settings.getStroke(Datapoint.DOTTED_LINE));
			} else {
				ig.drawRect(cx - w / 2, y1, w, y2 - y1, "stroke-width: 0; fill: black;");
			}
		}

		// The name is written upwards above the top of the range, or beside the bar where there
		// is no room above it.
		StringWrappingInfo swi = ig.getSWI(new RichText(r.label, true, fileInfo, this), fonts.getFont(LABEL_FONT), StringWrappingInfo.VERTICAL);
		double textx = cx - swi.getWidth() / 2;
		double textTop = yTop - RangeColumnRangeAgeLabelPadding - swi.getHeight();
		// When there is no room above the top, the name moves to the right of the bar, just below
		// the top. It is kept within the data area.
		if (textTop < starty) {
			textx = cx + barMax / 2 + 1;
			textTop = Math.max(starty, Math.min(yTop + RangeColumnRangeAgeLabelPadding, starty + height - swi.getHeight()));
		}
		ig.drawString(swi, textx, textTop, swi.getWidth(), swi.getHeight(), ImageGenerator.POS_TOP_LEFT);

		if (drawAgeLabel) {
			// the ages beside the bar, just inside its top and its base
			StringWrappingInfo topLabel = ig.getSWIOneLine(getAgeLabel(r.top(), false), fonts.getFont(1), StringWrappingInfo.HORIZONTAL, fileInfo);
			StringWrappingInfo baseLabel = ig.getSWIOneLine(getAgeLabel(r.base(), false), fonts.getFont(1), StringWrappingInfo.HORIZONTAL, fileInfo);
			double agex = cx + barMax / 2 + 1;
			if (!settings.isAbove(r.top()))
				ig.drawString(topLabel, agex, yTop + RangeColumnRangeAgeLabelPadding,
					topLabel.getWidth(), topLabel.getHeight(), 9);
			// A single record gets only its top age label.
			if (!settings.isBelow(r.base()) && r.points.size() > 1)
				ig.drawString(baseLabel, agex, yBase - RangeColumnRangeAgeLabelPadding - baseLabel.getHeight(),
					baseLabel.getWidth(), baseLabel.getHeight(), 9);
		}

		if (settings.doPopups) {
			ig.pushGrouping();
			String popupData = "<h3><u>" + r.label + " ( Range: " + r.top() + " - " + r.base() + " )</u></h3>";
			for (RCDatapoint p : r.points) {
				popupData += p.baseAge + ": " + (p.type == null ? "" : p.type);
				if (p.popup != null)
					popupData += " " + p.popup;
				popupData += "<br/>";
			}
			ig.doPopupThings(popupData, fileInfo);
			// The hover area is at least 2 points high, so a single dot can still be hovered.
			ig.drawRect(lanex, yTop, laneWidth, Math.max(yBase - yTop, 2), "stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
	}

	public JPanel getOptionsPanel() {
		// The panel is built once and later calls return the same one. The checkbox writes the
		// field directly.
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));
			final JCheckBox cbTree = new JCheckBox(Language.translate("Species Phenon Tree Labels", true));
			cbTree.setSelected(speciesPhenonTreeDrawing);
			cbTree.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ie) {
					speciesPhenonTreeDrawing = cbTree.isSelected();
				}
			});
			optionsPanel.add(cbTree);
		}
		return optionsPanel;
	}

	public void readOneSetting(Element setting, Settings settings) {
		super.readOneSetting(setting, settings);
		String name = setting.getAttribute("name");
		// Boolean.valueOf gives true only for "true" (ignoring case). Any other text turns the
		// option off.
		if (name != null && name.compareToIgnoreCase("speciesPhenonTreeDrawing") == 0)
			speciesPhenonTreeDrawing = Boolean.valueOf(Settings.getNodeTextContent(setting));
	}

	public void writeSettings(Element element, Document doc) {
		super.writeSettings(element, doc);
		element.appendChild(Settings.createSimpleSetting(doc, "speciesPhenonTreeDrawing", "" + speciesPhenonTreeDrawing));
	}

	/** Writes the header, then one row per point: TAB label TAB age TAB abundance|TOP TAB popup **/
	public void write(Writer w) throws IOException {
		writeHeader(w, "range");
		Iterator iter = getData();
		while (iter.hasNext()) {
			RCDatapoint dp = (RCDatapoint)iter.next();
			String label = dp.label;
			if (label == null || label.length() < 1)
				label = " ";
			// A breaker is always written as TOP, whatever type it holds.
			String type = dp.breaker ? TOP : (dp.type == null ? "" : dp.type);
			w.write("\t" + label + "\t" + Double.toString(dp.baseAge) + "\t" + type + "\t");
			if (dp.popup != null)
				writeRichText(w, dp.popup);
			w.write("\r\n");
		}
		writeOverlaysAndUnderlays(w);
	}

	protected DataColumn.TableInterpreter createTableInterpreter() {
		return new TableInterpreter();
	}

	/** Table of the range points: label, age, abundance (or TOP) and popup **/
	public class TableInterpreter extends DataColumn.TableInterpreter {
		public TableInterpreter() {
			super(new String[] { "Label", "Age", "Abundance", "Popup" },
				new Class[] { String.class, Double.class, String.class, String.class },
				new String[] {
					"The name of the taxon",
					"Age of this record",
					"Abundance above this record (flood, abundant, common, frequent, rare, sample, conjectured, missing), or TOP",
					"Text of popup window."
				});
		}

		public Object getValue(Datapoint p, int col) {
			switch (col) {
				case 0: return p.label;
				case 1: return new Double(p.baseAge);
				// This cast relies on every point being an RCDatapoint, as addData and
				// createEmptyDatapoint make them.
				case 2: return ((RCDatapoint)p).type;
				case 3: return p.popup;
			}
			return null;
		}

		public void setValue(Datapoint p, Object value, int col) {
			if (value == null) value = "";
			switch (col) {
				case 0:
				case 1:
					super.setValue(p, value, col);
					break;
				case 2: {
					RCDatapoint rc = (RCDatapoint)p;
					rc.type = value.toString().trim();
					// The breaker flag follows the typed text, so typing an abundance over TOP
					// clears it.
					rc.breaker = rc.type.equalsIgnoreCase(TOP);
					if (rc.breaker)
						rc.type = TOP;
					// The value is kept equal to the type, as in addData.
					rc.value = rc.type;
					break;
				}
				case 3:
					p.popup = value.toString();
					break;
			}
		}

		public Datapoint createEmptyDatapoint() {
			return new RCDatapoint();
		}
	}
}
