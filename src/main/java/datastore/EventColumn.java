package datastore;

import gui.ImageGenerator;
import gui.RichText;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.editor.SpreadSheet;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;

import path.ResPath;

/**
 * A column of events: each datapoint is a line at its age with its label. The type of an
 * event (FAD, LAD or EVENT) is kept in the datapoint's value; FADs are marked with an upward
 * triangle, LADs with a downward one.
 */
public class EventColumn extends DataColumn {
	private static final long serialVersionUID = 1L;

	public static final String FAD = "FAD";
	public static final String LAD = "LAD";
	public static final String EVENT = "EVENT";

	/** Font slot of the event labels **/
	public static final int LABEL_FONT = 5;

	/** Room left of the labels for the FAD/LAD markers **/
	public static final double MARKER_WIDTH = 12;

	public static final String LINE_STYLE = "stroke-width: 1; stroke: black; fill: none; ";
	public static final String MARKER_STYLE = "stroke-width: 0; fill: black;";
	public static final String LEADER_STYLE = "stroke-width: 0.5; stroke: gray; fill: none;";

	/** One label as laid out by the last drawData; dropped by cleanupDrawing **/
	protected static class PlacedLabel {
		Datapoint dp;
		double lineY;
		double top;
		double height;
		StringWrappingInfo swi;
	}

	/** The labels laid out for the drawing in progress **/
	protected Vector<PlacedLabel> placedLabels = new Vector<PlacedLabel>();

	public EventColumn(String colName) {
		super(colName);
		iconPath = ResPath.getPath("icons.col_icon_event");
	}

	/** Events without a type are plain EVENTs; FAD and LAD are kept in upper case. **/
	public void addData(Datapoint dp) {
		// The type is normalized before storing, so drawEvent and write can compare it to FAD and
		// LAD with plain equals. For example, " fad" is stored as "FAD".
		dp.value = normalizeType(dp.value);
		super.addData(dp);
	}

	/** The type text for a value: FAD, LAD, or anything else as given (EVENT if empty) **/
	public static String normalizeType(Object value) {
		if (value == null)
			return EVENT;
		String s = value.toString().trim();
		if (s.length() == 0)
			return EVENT;
		// Only the three known types are matched ignoring case and upper-cased. Any other text is
		// trimmed and kept with its own case, so "lad " becomes "LAD" and "Marker" stays "Marker".
		if (s.equalsIgnoreCase(FAD) || s.equalsIgnoreCase(LAD) || s.equalsIgnoreCase(EVENT))
			return s.toUpperCase();
		return s;
	}

	/**
	 * Draws the background (unless MetaColumn has just drawn the interval column behind this
	 * one), the underlays, then each event in the time window, then the overlays.
	 */
	public void drawData(ImageGenerator ig,
                         double startx, double starty, double width, double height,
                         Settings settings) {
		if (setColBG)
			drawDataOverIntervalColumn(ig, startx, starty, width, height, settings);
		else
			super.drawData(ig, startx, starty, width, height, settings);

		// An empty or inverted window would give a zero or negative scale, so only the overlays
		// are drawn.
		if (settings.baseAge <= settings.topAge) {
			drawOverlays(ig, startx, starty, width, height, settings);
			return;
		}
		// This is points per unit of age. For example, a height of 600 over ages 10 to 40 gives
		// 20, which puts age 25 at starty + 300.
		double factor = height / (settings.baseAge - settings.topAge);
		// The wrap width is at least 1, even when the column is narrower than the markers.
		double labelWidth = Math.max(width - MARKER_WIDTH - 2, 1);

		// Lay out the labels from the top down: each sits just above its line, or is pushed
		// below the label before it.
		placedLabels.clear();
		double lastBottom = starty;
		Iterator iter = getDrawingData();
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			if (settings.isAbove(p.baseAge))
				continue;
			// The break assumes the drawing data runs from young to old. Every point after the
			// first one below the window is skipped.
			if (settings.isBelow(p.baseAge))
				break;
			PlacedLabel pl = new PlacedLabel();
			pl.dp = p;
			pl.lineY = starty + (p.baseAge - settings.topAge) * factor;
			pl.swi = ig.getSWI(new RichText(getLabelText(p), fileInfo), fonts.getFont(LABEL_FONT), StringWrappingInfo.HORIZONTAL);
			pl.swi.wrap(labelWidth);
			pl.height = pl.swi.getHeight();
			// The label ends 1 point above its line, but never starts above the previous label's
			// bottom. Labels therefore never overlap on the way down.
			pl.top = Math.max(pl.lineY - pl.height - 1, lastBottom);
			lastBottom = pl.top + pl.height;
			placedLabels.add(pl);
		}
		// Labels pushed past the bottom are moved back up, as far as the labels above allow.
		double limit = starty + height;
		// This runs from the bottom up. Limit starts at the bottom edge and then becomes each
		// label's top, so a raised label never overlaps the one below it. No label goes above
		// starty, so a crowded column can still overlap at the top.
		for (int i = placedLabels.size() - 1; i >= 0; i--) {
			PlacedLabel pl = placedLabels.get(i);
			if (pl.top + pl.height > limit)
				pl.top = Math.max(limit - pl.height, starty);
			limit = pl.top;
		}

		for (PlacedLabel pl : placedLabels)
			drawEvent(ig, startx, width, pl, settings);

		drawOverlays(ig, startx, starty, width, height, settings);
	}

	/** The label, with the age and uncertainty when those labels are switched on **/
	protected String getLabelText(Datapoint p) {
		String s = (p.label == null) ? "" : p.label;
		if (drawAgeLabel)
			s += " " + getAgeLabel(p.baseAge, p.isAgeInteger);
		if (drawUncertaintyLabel && p.uncertainty != null)
			s += " (" + p.uncertainty + ")";
		return s;
	}

	/** Draws one event: its line, its type marker, its label and its popup **/
	protected void drawEvent(ImageGenerator ig, double startx, double width, PlacedLabel pl, Settings settings) {
		Datapoint p = pl.dp;
		double y = pl.lineY;
		ig.drawLine(startx, y, startx + width, y, LINE_STYLE + Settings.getStroke(p.lineType));

		String type = normalizeType(p.value);
		if (type.equals(FAD)) {
			ig.drawPolygon(new double[] { startx + 2, startx + MARKER_WIDTH - 2, startx + MARKER_WIDTH / 2 },
				new double[] { y, y, y - 7 }, MARKER_STYLE);
		} else if (type.equals(LAD)) {
			ig.drawPolygon(new double[] { startx + 2, startx + MARKER_WIDTH - 2, startx + MARKER_WIDTH / 2 },
				new double[] { y, y, y + 7 }, MARKER_STYLE);
		}

		double lx = startx + MARKER_WIDTH;
		// A label moved away from its line gets a thin leader to it.
		if (pl.top + pl.height < y - 2 || pl.top > y)
			ig.drawLine(lx, y, lx, (pl.top > y) ? pl.top : pl.top + pl.height, LEADER_STYLE);
		ig.drawString(pl.swi, lx, pl.top, pl.swi.getWidth(), pl.height, ImageGenerator.POS_TOP_LEFT);

		if (settings.doPopups) {
			ig.pushGrouping();
			String popupData = "<h3><u>" + (p.label == null ? "" : p.label) + " ( " + type + ", Age: " + p.baseAge + " )</u></h3>"
				+ (p.popup == null ? " " : p.popup);
			ig.doPopupThings(popupData, fileInfo);
			// The hover area covers both the label and a band 2 points either side of the line.
			double top = Math.min(pl.top, y - 2);
			double bottom = Math.max(pl.top + pl.height, y + 2);
			ig.drawRect(startx, top, width, bottom - top, "stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
	}

	/**
	 * Called by MetaColumn after its whole group is drawn: drops the label layout and clears the
	 * interval-background flags, so a column drawn later on its own gets its own background.
	 */
	public void cleanupDrawing() {
		placedLabels.clear();
		setColBG = false;
		isIntervalCol = false;
	}

	/**
	 * Writes the column: its header, then the rows grouped by type, each group after a FAD, LAD
	 * or EVENT line; rows are TAB label TAB age TAB line type TAB popup.
	 */
	public void write(Writer w) throws IOException {
		writeHeader(w, "event");
		// The groups are written in the order FAD, LAD, EVENT. Each type takes a full pass over
		// the data.
		String[] types = { FAD, LAD, EVENT };
		for (int t = 0; t < types.length; t++) {
			boolean typeWritten = false;
			Iterator iter = getData();
			while (iter.hasNext()) {
				Datapoint dp = (Datapoint)iter.next();
				String type = normalizeType(dp.value);
				// Types other than FAD and LAD are written as EVENT.
				if (!type.equals(FAD) && !type.equals(LAD))
					type = EVENT;
				if (!type.equals(types[t]))
					continue;
				// The type line is written only before the first row of its type. A type with no
				// rows writes nothing.
				if (!typeWritten) {
					w.write(type + "\r\n");
					typeWritten = true;
				}
				String label = dp.label;
				// An empty label is written as a single space, so the label field is never empty.
				if (label == null || label.length() < 1)
					label = " ";
				w.write("\t" + label + "\t" + Double.toString(dp.baseAge) + "\t");
				switch (dp.lineType) {
					case Datapoint.SOLID_LINE: w.write("solid\t"); break;
					case Datapoint.DASHED_LINE: w.write("dashed\t"); break;
					case Datapoint.DOTTED_LINE: w.write("dotted\t"); break;
					// Any other line type leaves its field empty. The tab still keeps the popup in
					// its column.
					default: w.write('\t'); break;
				}
				if (dp.popup != null)
					writeRichText(w, dp.popup);
				w.write("\r\n");
			}
		}
		writeOverlaysAndUnderlays(w);
	}

	protected DataColumn.TableInterpreter createTableInterpreter() {
		return new TableInterpreter();
	}

	/** Table of the events: label, age, type, line style and popup **/
	public class TableInterpreter extends DataColumn.TableInterpreter {
		public TableInterpreter() {
			super(new String[] { "Label", "Age", "Type", "Line", "Popup" },
				new Class[] {
					String.class, Double.class, String.class,
					DataColumn.TableInterpreter.LineType.class, String.class
				},
				new String[] {
					"The name of the event",
					"Age of the event",
					"FAD, LAD or EVENT",
					"Style of the event line",
					"Text of popup window."
				});
		}

		public void registerEditorsAndRenderers(SpreadSheet spread) {
			spread.setDefaultEditor(DataColumn.TableInterpreter.LineType.class,
				new DefaultCellEditor(new DataColumn.TableInterpreter.LineType().getComboBox()));
			spread.setDefaultRenderer(DataColumn.TableInterpreter.LineType.class,
				new DataColumn.TableInterpreter.LineType());
		}

		public Object getValue(Datapoint p, int col) {
			switch (col) {
				case 0: return p.label;
				case 1: return new Double(p.baseAge);
				case 2: return normalizeType(p.value);
				case 3:
					// Solid and any unknown line type are both shown as an empty cell.
					switch (p.lineType) {
						case Datapoint.DASHED_LINE: return "dashed";
						case Datapoint.DOTTED_LINE: return "dotted";
					}
					return "";
				case 4: return p.popup;
			}
			return null;
		}

		public void setValue(Datapoint p, Object value, int col) {
			// An emptied cell counts as empty text. In the type column this becomes EVENT.
			if (value == null) value = "";
			switch (col) {
				case 0:
				case 1:
					super.setValue(p, value, col);
					break;
				case 2:
					p.value = normalizeType(value);
					break;
				case 3:
					p.lineType = parseLineType(value);
					break;
				case 4:
					p.popup = value.toString();
					break;
			}
		}

		public Datapoint createEmptyDatapoint() {
			Datapoint p = new Datapoint();
			// A new row is a plain event.
			p.value = EVENT;
			return p;
		}
	}
}
