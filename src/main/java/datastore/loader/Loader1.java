package datastore.loader;

import datastore.BlockSeriesMetaColumn;
import datastore.ChronColumn;
import datastore.Coloring;
import datastore.DataColumn;
import datastore.DatafileCrypto;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.FaciesColumn;
import datastore.FreehandColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.RootColumn;
import datastore.SequenceColumn;
import datastore.TransectColumn;
import datastore.ZoneColumn;

import gui.RichText;
import gui.TSCFont;
import gui.TSCreator;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import map.MapCircle;
import map.MapInformation;
import map.MapLocation;
import map.MapRectangularCoordinates;
import map.MapTransect;

/**
 * Reads a text datapack: lines of TAB-separated fields. Header lines (format version:, date:,
 * age units:, chart title:, default chronostrat:, pattern width:), group lines
 * (name TAB : TAB child ... TAB _METACOLUMN_ON|_METACOLUMN_OFF [TAB TAB popup]) and column blocks:
 * a column header (name TAB type TAB width TAB colour|nocolor TAB [notitle] TAB on|off TAB
 * [popup]) followed by the body of its type, as the columns' write methods write them. A blank
 * line ends a block.
 *
 * A problem that leaves the rest readable goes to Datastore.error with its line number; any other
 * is a ParseException naming the line. With a null Datastore only the syntax is checked.
 */
public class Loader1 {
	/** The column types this loader reads **/
	protected static final List<String> TYPES = Arrays.asList(new String[] {
		"block", "point", "facies-only", "chron-only", "freehand", "freehand-overlay",
		"freehand-underlay", "transect", "blank", "event", "range", "sequence", "trend",
		"chron", "facies" });

	/**
	 * Matched against the first field after trimming and lower-casing, colon included.
	 */
	protected static final List<String> HEADER_KEYS = Arrays.asList(new String[] {
		"format version:", "date:", "age units:", "chart title:", "default chronostrat:",
		"pattern width:", "map info:" });

	protected static final List<String> EVENT_TYPES = Arrays.asList(new String[] {
		"FAD", "LAD", "EVENT" });

	protected BufferedReader reader;
	protected Datastore ds;
	protected DataColumn.FileInfo fileInfo;

	/** Number of the line read last, counting from 1 **/
	protected int lineNum = 0;
	/** The next line, read ahead by peek() **/
	protected String ahead = null;
	/**
	 * Tells "nothing read ahead" apart from "read ahead and hit the end", where ahead is null.
	 */
	protected boolean haveAhead = false;

	/** Whether this file has set a unit yet **/
	protected boolean unitSet = false;
	/** A chart title read before any unit, for the unit set next **/
	protected String chartTitle = null;
	/** The column an overlay or underlay block attaches to **/
	protected DataColumn lastCol = null;

	/**
	 * @param in the datapack
	 * @param encoding the name of its character set; an unknown name (or null) reads UTF-8
	 */
	public Loader1(InputStream in, String encoding) {
		Charset cs;
		// Charset.forName throws only unchecked exceptions for a null, malformed or unsupported
		// name, so one catch covers them all.
		try {
			cs = Charset.forName(encoding);
		} catch (RuntimeException e) {
			cs = StandardCharsets.UTF_8;
		}
		reader = new BufferedReader(new InputStreamReader(in, cs));
	}

	/**
	 * Reads the whole datapack into the current units of ds. Datastore.load runs sortTreeByMyNum
	 * and clearPlaceholders on the unit that is current at the end; every unit this file leaves
	 * for another gets them here.
	 *
	 * @param ds the store to fill, or null to check the syntax only
	 * @param fileInfo where the datapack comes from; may be null
	 */
	public void loadData(Datastore ds, DataColumn.FileInfo fileInfo) throws ParseException {
		this.ds = ds;
		this.fileInfo = fileInfo;
		boolean first = true;
		String[] f;
		try {
			while ((f = next()) != null) {
				if (isBlank(f))
					continue;
				// Only in syntax-check mode: the first field of the first nonblank line, trimmed
				// and lower-cased, must be one of DatafileCrypto.decryptedHeaders.
				if (first && ds == null
						&& !Arrays.asList(DatafileCrypto.decryptedHeaders).contains(f[0].trim().toLowerCase()))
					throw fatal("not a datapack: it must start with \"format version:\", \"date:\" or \"age units:\"");
				first = false;
				// The group test comes first, so a line with ":" in its second field is a group
				// whatever its first field holds.
				if (isGroupLine(f))
					readGroup(f);
				else if (isHeaderLine(f))
					readHeader(f);
				else if (isRow(f))
					throw fatal("a data row outside of any column");
				else
					readColumn(f);
			}
			// A file with no column or group still gets a unit, along with the report ensureUnit
			// makes.
			if (ds != null && ds.currentSubRoot == null)
				ensureUnit();
		} catch (RuntimeException e) {
			throw fatal(e.toString());
		}
	}

	// **************************************************
	// * Lines
	// **************************************************

	protected String[] peek() throws ParseException {
		if (!haveAhead) {
			try {
				ahead = reader.readLine();
			} catch (IOException e) {
				throw new ParseException("line " + (lineNum + 1) + ": " + e.getMessage());
			}
			if (ahead != null)
				ahead = ahead.replace("\f", "");
			haveAhead = true;
		}
		// Limit -1 keeps trailing empty fields: "a\t\t" gives three fields, so field positions
		// hold.
		return (ahead == null) ? null : ahead.split("\t", -1);
	}

	protected String[] next() throws ParseException {
		String[] f = peek();
		haveAhead = false;
		// Counts only lines actually read; reaching the end of the file adds nothing.
		if (f != null)
			lineNum++;
		return f;
	}

	/**
	 * The next line of the current block, or null when the block ends: at a blank line, at the
	 * end of the file, or (for a block without its blank line) at a header, group or column line,
	 * which is left for the main loop.
	 */
	protected String[] nextBodyLine() throws ParseException {
		String[] f = peek();
		if (f == null || isBlank(f))
			return null;
		// A row never ends a block, even if its second field names a type. Other non-row lines,
		// such as FAD or polygon, stay in the block for its reader.
		if (!isRow(f) && (isGroupLine(f) || isHeaderLine(f) || TYPES.contains(field(f, 1).toLowerCase())))
			return null;
		return next();
	}

	protected static boolean isBlank(String[] f) {
		for (int i = 0; i < f.length; i++)
			if (f[i].trim().length() > 0)
				return false;
		return true;
	}

	/** A data row starts with a TAB (or its first field is empty) **/
	protected static boolean isRow(String[] f) {
		// A blank line passes this test too, so callers check isBlank first.
		return f[0].trim().length() == 0;
	}

	protected static boolean isGroupLine(String[] f) {
		return f.length > 1 && f[0].trim().length() > 0 && f[1].trim().equals(":");
	}

	protected static boolean isHeaderLine(String[] f) {
		return HEADER_KEYS.contains(f[0].trim().toLowerCase());
	}

	/** Field i trimmed, or "" when the line is shorter **/
	protected static String field(String[] f, int i) {
		return (i < f.length) ? f[i].trim() : "";
	}

	/** The field under the given name of a map row, or "" **/
	protected static String field(String[] f, HashMap<String, Integer> h, String name) {
		Integer i = h.get(name);
		return (i == null) ? "" : field(f, i.intValue());
	}

	/** Field i, or null when it is empty **/
	protected static String popup(String[] f, int i) {
		String s = field(f, i);
		return (s.length() > 0) ? s : null;
	}

	/**
	 * Returned rather than thrown, so callers write "throw fatal(...)" and the compiler sees the
	 * exit.
	 */
	protected ParseException fatal(String msg) {
		return new ParseException("line " + lineNum + ": " + msg);
	}

	/** Reports a problem that does not stop the loading **/
	protected void error(String msg) {
		// Dropped in syntax-check mode.
		if (ds != null)
			ds.error("line " + lineNum + ": " + msg);
	}

	/**
	 * An empty field is fatal; callers that allow one test its length first.
	 */
	protected double number(String s, String what) throws ParseException {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw fatal("\"" + s + "\" is not a valid " + what);
		}
	}

	/** Skips the rest of a block that is not read **/
	protected void skipBlock() throws ParseException {
		String[] f;
		// The blank line is left for the main loop. Unlike nextBodyLine this does not stop at a
		// header or column line. So a skipped block without its blank line also takes the blocks
		// after it.
		while ((f = peek()) != null && !isBlank(f))
			next();
	}

	// **************************************************
	// * Header and group lines
	// **************************************************

	/** Makes sure that the columns have a unit to go to; Ma if the file names none **/
	protected void ensureUnit() {
		if (unitSet)
			return;
		// Reported once; unitChosen sets unitSet, so later calls return at once.
		error("no \"age units:\" line before the first column; Ma is used");
		ds.setCurrentUnits("Ma");
		unitChosen();
	}

	/** After a unit is set: a chart title read before it goes to it **/
	protected void unitChosen() {
		unitSet = true;
		// Cleared so that an overlay cannot attach to a column of another unit.
		lastCol = null;
		if (chartTitle != null) {
			ds.setCurrentChartTitle(chartTitle);
			chartTitle = null;
		}
	}

	protected void readHeader(String[] f) throws ParseException {
		String key = f[0].trim().toLowerCase();
		String value = field(f, 1);
		if (key.equals("format version:")) {
			try {
				// Only checked to be a number; the value is not used.
				Double.parseDouble(value);
			} catch (NumberFormatException e) {
				error("unknown format version \"" + value + "\"");
			}
		} else if (key.equals("date:")) {
			String[] dmy = value.split("/");
			try {
				if (dmy.length != 3)
					throw new NumberFormatException();
				// Months are 0-based in GregorianCalendar, hence the -1. The calendar is lenient:
				// day 32 of month 1 becomes day 1 of month 2 instead of failing.
				GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(dmy[2].trim()),
						Integer.parseInt(dmy[1].trim()) - 1, Integer.parseInt(dmy[0].trim()));
				if (ds != null)
					ds.setDate(cal.getTime());
			} catch (NumberFormatException e) {
				error("the date \"" + value + "\" is not day/month/year");
			}
		} else if (key.equals("age units:")) {
			String option = field(f, 2);
			if (value.length() == 0) {
				error("\"age units:\" without a unit");
				return;
			}
			if (option.length() > 0 && !option.equalsIgnoreCase("outcrop"))
				error("unknown unit option \"" + option + "\"");
			if (ds == null)
				return;
			// This is the unit being filled. It is finished here when this line moves to another
			// unit, since Datastore.load finishes only the last one. Before any unit there is
			// nothing to finish.
			RootColumn left = unitSet ? ds.currentSubRoot : null;
			RootColumn rc;
			if (option.equalsIgnoreCase("outcrop"))
				rc = ds.setCurrentUnits(value, true);
			else
				rc = ds.setCurrentUnits(value);
			// When rc is the root already being filled, it is not finished.
			if (left != null && left != rc) {
				left.sortTreeByMyNum();
				left.clearPlaceholders();
			}
			unitChosen();
		} else if (key.equals("chart title:")) {
			if (ds == null)
				return;
			if (unitSet)
				ds.setCurrentChartTitle(value);
			else
				chartTitle = value;
		} else if (key.equals("default chronostrat:")) {
			Coloring c = Coloring.getColoring(value);
			// Only a scheme without oneColor is accepted.
			if (c == null || c.oneColor != null)
				error("unknown chronostratigraphic colouring \"" + value + "\"");
			else if (ds != null)
				ds.setDefaultColorScheme(c);
		} else if (key.equals("pattern width:")) {
			String percent = field(f, 2);
			try {
				// The width is parsed first, so a bad number is reported even when the pattern
				// name is empty.
				double width = Double.parseDouble(percent);
				if (value.length() == 0)
					error("\"pattern width:\" without a pattern");
				else if (ds != null)
					ds.patWidthMan.setWidth(value, width);
			} catch (NumberFormatException e) {
				error("the pattern width \"" + percent + "\" is not a number");
			}
		} else if (key.equals("map info:"))
			readMaps();
	}

	/**
	 * The map section: after "map info:" a row of field names, then one row per map, location or
	 * transect up to a blank line. TYPE is MAP, LOCATION or TRANSECT. MAP names the map the row
	 * lies on: a child map's parent (empty for a top map); for a location or transect empty means
	 * the last map row above. A map has NAME, IMAGE (relative to the datapack's folder) and the
	 * corners UPPER LEFT LON, UPPER LEFT LAT, LOWER RIGHT LON, LOWER RIGHT LAT, which are also a
	 * child map's box in its parent. A location has NAME (its column), LON, LAT and NOTE; a
	 * transect has NAME, FROM and TO (two locations of its map) and NOTE.
	 */
	protected void readMaps() throws ParseException {
		String[] f = next();
		HashMap<String, Integer> h = new HashMap<String, Integer>();
		// Field names are trimmed and upper-cased. A repeated name keeps its last column, and a
		// name that is not present reads as "".
		for (int i = 0; f != null && i < f.length; i++)
			h.put(f[i].trim().toUpperCase(), Integer.valueOf(i));
		MapInformation last = null;
		while ((f = peek()) != null && !isBlank(f)) {
			next();
			String type = field(f, h, "TYPE").toUpperCase(), name = field(f, h, "NAME"), on = field(f, h, "MAP");
			// In syntax-check mode every row uses the last map row, since named maps cannot be
			// looked up.
			MapInformation mi = (on.length() == 0 || ds == null) ? last : ds.getMap(on);
			if (type.equals("MAP")) {
				MapRectangularCoordinates c = new MapRectangularCoordinates();
				try {
					c.parseCoordinates(h, f, lineNum, (fileInfo != null) ? fileInfo.loadPath : null);
				} catch (RuntimeException e) {
					// A failed parse counts as missing corners, so the map is skipped with a
					// report rather than stopping the load.
					c.upperLeft = null;
				}
				// Cleared before the check, so rows after a skipped map with an empty MAP field do
				// not land on the map before it.
				last = null;
				if (c.upperLeft == null || c.lowerRight == null) {
					error("the map \"" + name + "\" has no valid corners; it is skipped");
					continue;
				}
				last = new MapInformation();
				last.mapName = name;
				File image = new File(field(f, h, "IMAGE"));
				// A relative image path is resolved against the datapack's working folder when
				// that is known.
				if (!image.isAbsolute() && fileInfo != null && fileInfo.workingDir != null)
					image = new File(fileInfo.workingDir, image.getPath());
				last.imageName = image.getPath();
				last.coordinates = c;
				last.parentName = (on.length() > 0) ? on : null;
				// A child map's box in its parent is the same object as its own corners.
				last.parentCoordinates = (on.length() > 0) ? c : null;
				if (ds != null)
					ds.addMap(name, last);
			} else if (mi == null)
				error("\"" + name + "\" lies on no known map; it is skipped");
			else if (type.equals("LOCATION"))
				mi.locations.add(new MapCircle(number(field(f, h, "LON"), "longitude"),
						number(field(f, h, "LAT"), "latitude"), name, field(f, h, "NOTE")));
			else if (type.equals("TRANSECT")) {
				MapLocation from = null, to = null;
				// Names must match exactly; when several match, the last one wins.
				for (MapLocation l : mi.locations) {
					if (l.locationName.equals(field(f, h, "FROM")))
						from = l;
					if (l.locationName.equals(field(f, h, "TO")))
						to = l;
				}
				if (from == null || to == null)
					error("the transect \"" + name + "\" needs two locations of its map in FROM and TO; it is skipped");
				else
					mi.locations.add(new MapTransect(from, to, name, field(f, h, "NOTE")));
			} else
				error("unknown map row type \"" + type + "\"; the row is skipped");
		}
	}

	/**
	 * A group line declares its children (each raises TSCreator.myOrder, so the columns keep the
	 * order of the file), then sets the group's selection and popup.
	 */
	protected void readGroup(String[] f) throws ParseException {
		String group = f[0].trim();
		// A group line can come before any column, so it too fixes the unit (Ma if none is named).
		if (ds != null)
			ensureUnit();
		Boolean on = null;
		int i;
		// Children run from field 2 up to the marker. The first nonempty field after the marker is
		// the popup.
		for (i = 2; i < f.length; i++) {
			String child = f[i].trim();
			if (child.equalsIgnoreCase("_METACOLUMN_ON") || child.equalsIgnoreCase("_METACOLUMN_OFF")) {
				on = Boolean.valueOf(child.equalsIgnoreCase("_METACOLUMN_ON"));
				break;
			}
			if (child.length() == 0 || ds == null)
				continue;
			// Counted only for nonempty children, and only with a store.
			TSCreator.myOrder++;
			ds.addMetaDecl(group, child);
		}
		String text = null;
		for (i++; i < f.length && text == null; i++)
			text = popup(f, i);
		if (ds == null)
			return;
		DataColumn g = ds.getColumnByName(group);
		// With no column of that name, the selection and popup are dropped without a report.
		if (g != null) {
			if (on != null)
				g.setSelected(on.booleanValue());
			if (text != null)
				g.popup = text;
		}
	}

	// **************************************************
	// * Column blocks
	// **************************************************

	protected void readColumn(String[] f) throws ParseException {
		String name = f[0].trim();
		String type = field(f, 1).toLowerCase();
		if (!TYPES.contains(type)) {
			// A single word with no TAB is fatal; a line with an unknown type only loses its
			// block.
			if (type.length() == 0 && f.length == 1)
				throw fatal("\"" + name + "\" is no header, group or column line");
			error("unknown column type \"" + field(f, 1) + "\" of \"" + name + "\"; the column is skipped");
			// Cleared so that a following overlay does not attach to the column before the skipped
			// one.
			lastCol = null;
			skipBlock();
			return;
		}
		boolean overlay = type.equals("freehand-overlay");
		boolean underlay = type.equals("freehand-underlay");
		DataColumn col = null;
		if (ds != null) {
			ensureUnit();
			if ((overlay || underlay) && lastCol == null) {
				error("\"" + name + "\" has no column before it to lie on; it is skipped");
				skipBlock();
				return;
			}
			col = createColumn(type, name);
		}
		// Read even without a column, so that its width and colour are still checked.
		readColumnHeader(col, f);

		if (type.equals("point"))
			readPoints((PointColumn)col);
		else if (type.startsWith("freehand"))
			readFreehand((FreehandColumn)col);
		else if (type.equals("transect"))
			readTransect((TransectColumn)col);
		else if (type.equals("blank"))
			readNothing(name);
		else
			readDatapoints(col, type);

		if (col == null)
			return;
		col.setFileInfo(fileInfo);
		col.passName(name);
		// The column takes its outcrop flag from the unit it goes to.
		col.isOutcrop = ds.currentSubRoot.isOutcrop;
		if (fileInfo != null && fileInfo.encrypted)
			col.setNoEdit("This column comes from an encrypted datapack and cannot be edited.");
		// An overlay or underlay is not added as a column and leaves lastCol alone. So several of
		// them in a row attach to the same column.
		if (overlay)
			lastCol.addOverlay(col);
		else if (underlay)
			lastCol.addUnderlay(col);
		else {
			ds.addColumn(col);
			lastCol = col;
		}
		// Runs only after the column has been added or attached.
		col.finalizeLoading();
	}

	protected DataColumn createColumn(String type, String name) {
		if (type.equals("block"))
			return new ZoneColumn(name);
		if (type.equals("point"))
			return new PointColumn(name);
		if (type.equals("facies-only"))
			return new FaciesColumn(name);
		if (type.equals("chron-only"))
			return new ChronColumn(name);
		if (type.equals("freehand"))
			return new FreehandColumn(name);
		// Overlays and underlays get the column they lie on at construction.
		if (type.startsWith("freehand"))
			return new FreehandColumn(name, lastCol);
		if (type.equals("transect"))
			return new TransectColumn(name);
		if (type.equals("event"))
			return new EventColumn(name);
		if (type.equals("range"))
			return new RangeColumn(name);
		if (type.equals("sequence"))
			return new SequenceColumn(name, 1);
		if (type.equals("trend"))
			return new SequenceColumn(name, 2);
		if (type.equals("chron") || type.equals("facies")) {
			BlockSeriesMetaColumn bs = new BlockSeriesMetaColumn(name, type.equals("chron") ? 1 : 2);
			bs.createChronAndZoneColumns();
			return bs;
		}
		// Only "blank" reaches this.
		return new DataColumn(name);
	}

	/** Width, colour, title, selection and popup from the column header line **/
	protected void readColumnHeader(DataColumn col, String[] f) {
		String width = field(f, 2);
		if (width.length() > 0) {
			try {
				double w = Double.parseDouble(width);
				if (col != null)
					col.setWidth(w);
			} catch (NumberFormatException e) {
				error("the width \"" + width + "\" is not a number");
			}
		}
		String color = field(f, 3);
		if (color.length() > 0) {
			// "nocolor" explicitly sets no colour. An unknown name is reported and keeps the
			// column's own colour.
			Coloring c = color.equalsIgnoreCase("nocolor") ? null : Coloring.getColoring(color);
			if (c == null && !color.equalsIgnoreCase("nocolor"))
				error("unknown colour \"" + color + "\"");
			else if (col != null)
				col.setColor(c);
		}
		if (col == null)
			return;
		// Any field other than "notitle" or "off", including an empty one, gives the default.
		col.drawTitle = !field(f, 4).equalsIgnoreCase("notitle");
		col.setSelected(!field(f, 5).equalsIgnoreCase("off"));
		col.popup = popup(f, 6);
	}

	protected static int lineType(String s) {
		if (s.equalsIgnoreCase("dashed"))
			return Datapoint.DASHED_LINE;
		if (s.equalsIgnoreCase("dotted"))
			return Datapoint.DOTTED_LINE;
		if (s.equalsIgnoreCase("wavy"))
			return Datapoint.WAVY_LINE;
		// An empty or unknown style is solid.
		return Datapoint.SOLID_LINE;
	}

	/**
	 * The bodies of one row per datapoint: block, event, range, sequence, trend and the chron and
	 * facies series.
	 */
	protected void readDatapoints(DataColumn col, String type) throws ParseException {
		String eventType = "EVENT";
		String[] f;
		while ((f = nextBodyLine()) != null) {
			if (!isRow(f)) {
				// FAD, LAD or EVENT on a line of its own sets the kind of the rows below it, up to
				// the next such line. Rows before any such line are EVENT.
				if (type.equals("event") && EVENT_TYPES.contains(f[0].trim().toUpperCase())) {
					eventType = f[0].trim().toUpperCase();
					continue;
				}
				throw fatal("unexpected line \"" + f[0].trim() + "\" in a " + type + " column");
			}
			Datapoint dp = new Datapoint();
			if (type.equals("block")) {
				dp.label = field(f, 1);
				dp.baseAge = number(field(f, 2), "age");
				dp.lineType = lineType(field(f, 3));
				dp.popup = popup(f, 4);
				// Any case of TOP is stored as "TOP" and marks a break.
				if (dp.label.equalsIgnoreCase("TOP")) {
					dp.label = "TOP";
					dp.breaker = true;
				}
				// the facies, series and member label columns read the label from the value; a
				// wavy base is drawn only for a point without a value
				if (dp.lineType != Datapoint.WAVY_LINE)
					dp.value = dp.label;
			} else if (type.equals("event")) {
				dp.label = field(f, 1);
				dp.baseAge = number(field(f, 2), "age");
				dp.lineType = lineType(field(f, 3));
				dp.popup = popup(f, 4);
				dp.value = eventType;
			} else if (type.equals("range")) {
				RangeColumn.RCDatapoint rp = new RangeColumn.RCDatapoint();
				rp.label = field(f, 1);
				rp.baseAge = number(field(f, 2), "age");
				String abundance = field(f, 3);
				// An empty abundance is stored as null.
				rp.type = (abundance.length() > 0) ? abundance : null;
				rp.popup = popup(f, 4);
				dp = rp;
			} else if (type.equals("sequence") || type.equals("trend")) {
				dp.label = field(f, 1);
				dp.direction = field(f, 2);
				dp.baseAge = number(field(f, 3), "age");
				String severity = field(f, 4);
				dp.value = SequenceColumn.parseSeverity(severity);
				if (dp.value == null && severity.length() > 0)
					error("unknown severity \"" + severity + "\"");
				dp.popup = popup(f, 5);
			} else {
				// facies-only, chron-only, chron and facies: value, label, age, popup
				dp.value = field(f, 1);
				dp.label = field(f, 2);
				dp.baseAge = number(field(f, 3), "age");
				dp.popup = popup(f, 4);
				if (dp.value.toString().equalsIgnoreCase("TOP")) {
					dp.value = "TOP";
					dp.breaker = true;
				}
			}
			if (col != null)
				col.addData(dp);
		}
	}

	/**
	 * An option line (point style, line, fill, window, smoothing), then rows of age, value,
	 * label and popup.
	 */
	protected void readPoints(PointColumn pc) throws ParseException {
		String[] f;
		boolean first = true;
		// Only the first body line may be the option line, and it may be left out. An option line
		// after a row is fatal.
		while ((f = nextBodyLine()) != null) {
			if (!isRow(f)) {
				if (!first)
					throw fatal("unexpected line \"" + f[0].trim() + "\" in a point column");
				readPointOptions(pc, f);
				first = false;
				continue;
			}
			first = false;
			Datapoint dp = new Datapoint();
			dp.baseAge = number(field(f, 1), "age");
			dp.value = Double.valueOf(number(field(f, 2), "value"));
			dp.label = field(f, 3);
			dp.popup = popup(f, 4);
			if (pc != null)
				pc.addData(dp);
		}
	}

	protected void readPointOptions(PointColumn pc, String[] f) {
		String points = field(f, 0).toLowerCase();
		String line = field(f, 1);
		String fill = field(f, 2);
		String min = field(f, 3);
		String max = field(f, 4);
		String smooth = field(f, 5).toLowerCase();
		if (pc == null)
			return;
		if (points.equals("rect"))
			pc.pointType = 1;
		else if (points.equals("circle") || points.equals("round"))
			pc.pointType = 2;
		else if (points.equals("cross") || points.equals("tick"))
			pc.pointType = 3;
		else if (points.equals("nopoints"))
			pc.drawPoints = false;
		else
			error("unknown point style \"" + points + "\"");
		// A colour turns the line on; an invalid colour is reported and changes nothing.
		if (line.equalsIgnoreCase("noline"))
			pc.drawLine = false;
		else if (line.equalsIgnoreCase("line"))
			pc.drawLine = true;
		else if (line.length() > 0) {
			Color c = color(line);
			if (c != null) {
				pc.drawLine = true;
				pc.lineColor = c;
			}
		}
		if (fill.equalsIgnoreCase("nofill"))
			pc.drawFill = false;
		else if (fill.length() > 0) {
			Color c = color(fill);
			if (c != null) {
				pc.drawFill = true;
				pc.fillColor = c;
			}
		}
		// Both ends are needed. An empty end fails to parse and the pair is reported. A window
		// given here keeps the window from being set automatically.
		if (min.length() > 0 || max.length() > 0) {
			try {
				double minW = Double.parseDouble(min);
				double maxW = Double.parseDouble(max);
				pc.minWindow = minW;
				pc.maxWindow = maxW;
				pc.doNotSetWindowAuto = true;
			} catch (NumberFormatException e) {
				error("the window \"" + min + "\" to \"" + max + "\" is not a pair of numbers");
			}
		}
		if (smooth.equals("smoothed"))
			pc.drawSmooth = true;
		else if (smooth.equals("notsmoothed"))
			pc.drawSmooth = false;
		else if (smooth.length() > 0)
			error("unknown smoothing \"" + smooth + "\"");
	}

	/** R/G/B, or null (reported) when it is not **/
	protected Color color(String s) {
		String[] rgb = s.split("/");
		try {
			if (rgb.length == 3)
				return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
						Integer.parseInt(rgb[2].trim()));
		} catch (IllegalArgumentException e) {
			// a NumberFormatException, or a part outside 0..255
		}
		error("the colour \"" + s + "\" is not R/G/B");
		return null;
	}

	/**
	 * Primitives: a polygon line (polygon, smoothed, pattern, style, popup) with rows x, y,
	 * smoothed|sharp; an image line (image, file) with an ageType row (alignment, top, base) and
	 * an xtype row (alignment).
	 */
	protected void readFreehand(FreehandColumn fh) throws ParseException {
		if (fh != null)
			fh.setFileInfo(fileInfo);
		FreehandColumn.Polygon poly = null;
		boolean inPolygon = false;
		String[] f;
		while ((f = nextBodyLine()) != null) {
			if (isRow(f)) {
				// In syntax-check mode poly is null but inPolygon is set, so points are still
				// checked.
				if (!inPolygon)
					throw fatal("a point outside of a polygon");
				double x = number(field(f, 1), "x");
				double y = number(field(f, 2), "age");
				String smooth = field(f, 3);
				if (poly != null)
					poly.addPoint(x, y, (smooth.length() == 0) ? poly.smoothed : !smooth.equalsIgnoreCase("sharp"));
				continue;
			}
			// Any non-row line closes the open polygon.
			if (poly != null)
				fh.addPrimitive(poly);
			poly = null;
			inPolygon = false;
			String kind = f[0].trim();
			if (kind.equalsIgnoreCase("polygon")) {
				inPolygon = true;
				if (fh == null)
					continue;
				poly = fh.new Polygon();
				poly.smoothed = field(f, 1).equalsIgnoreCase("smoothed");
				if (field(f, 2).length() > 0)
					poly.setPattern(field(f, 2));
				poly.setStyle(field(f, 3));
				poly.popup = popup(f, 4);
			} else if (kind.equalsIgnoreCase("image"))
				readImage(fh, field(f, 1));
			else
				throw fatal("unexpected line \"" + kind + "\" in a freehand column");
		}
		if (poly != null)
			fh.addPrimitive(poly);
	}

	protected void readImage(FreehandColumn fh, String file) throws ParseException {
		int ageType = FreehandColumn.Image.CENTER;
		int xType = FreehandColumn.Image.CENTER;
		double top = Double.NaN, base = Double.NaN;
		String[] f;
		// Only rows directly below the image line are its options. Any other row ends them and
		// goes back to readFreehand.
		while ((f = peek()) != null && isRow(f) && !isBlank(f)) {
			String what = field(f, 1);
			if (what.equalsIgnoreCase("ageType")) {
				next();
				ageType = alignment(field(f, 2));
				top = number(field(f, 3), "age");
				base = number(field(f, 4), "age");
			} else if (what.equalsIgnoreCase("xtype")) {
				next();
				xType = alignment(field(f, 2));
			} else
				break;
		}
		if (fh == null)
			return;
		// top stays NaN only when there is no ageType row.
		if (Double.isNaN(top)) {
			error("the image \"" + file + "\" has no ageType line; it is skipped");
			return;
		}
		// Any failure of the Image constructor is reported as a missing file.
		try {
			fh.addPrimitive(fh.new Image(file, ageType, top, base, xType));
		} catch (Exception e) {
			error("the image \"" + file + "\" cannot be found; it is skipped");
		}
	}

	protected static int alignment(String s) {
		if (s.equalsIgnoreCase("fit"))
			return FreehandColumn.Image.FIT;
		if (s.equalsIgnoreCase("start"))
			return FreehandColumn.Image.START;
		if (s.equalsIgnoreCase("end"))
			return FreehandColumn.Image.END;
		return FreehandColumn.Image.CENTER;
	}

	/**
	 * The grid (the x row, then rows of age and cells; empty cells are null), then POLYGON lines
	 * (style, popup) with rows of point ids and of edge styles, and TEXT lines (age, x, text,
	 * font style, age spread, width percent).
	 */
	protected void readTransect(TransectColumn tc) throws ParseException {
		Vector grid = new Vector();
		Vector polygons = new Vector();
		int xRowLine = 0;
		Vector<String> ids = null;
		Vector<String> styles = null;
		TransectColumn.GridPolygon gp = null;
		boolean gridDone = false;
		String[] f;
		while ((f = nextBodyLine()) != null) {
			if (isRow(f)) {
				if (gp != null) {
					// A row with a point id adds a vertex. A row with an empty id sets the style
					// of the edge from the last vertex.
					if (field(f, 1).length() > 0) {
						ids.add(field(f, 1));
						styles.add(null);
					} else if (ids.size() > 0)
						styles.set(ids.size() - 1, popup(f, 2));
					else
						throw fatal("a line style before the first point of a polygon");
				} else if (gridDone)
					throw fatal("a grid row after the polygons and texts of a transect");
				else {
					// The line of the x row, passed on with the grid.
					if (grid.size() == 0)
						xRowLine = lineNum;
					Vector row = new Vector();
					for (int i = 0; i < f.length; i++)
						row.add(popup(f, i));
					grid.add(row);
				}
				continue;
			}
			// The first non-row line closes the grid; grid rows after it are fatal.
			gridDone = true;
			if (gp != null)
				polygons.add(closePolygon(gp, ids, styles));
			gp = null;
			String kind = f[0].trim();
			if (kind.equalsIgnoreCase("POLYGON")) {
				gp = new TransectColumn.GridPolygon();
				gp.style = field(f, 1);
				gp.popup = popup(f, 2);
				ids = new Vector<String>();
				styles = new Vector<String>();
			} else if (kind.equalsIgnoreCase("TEXT")) {
				double age = number(field(f, 1), "age");
				double x = number(field(f, 2), "x");
				String spread = field(f, 5);
				String widthPercent = field(f, 6);
				// -1 marks a missing value. The width is in percent and stored as a fraction: 25
				// gives 0.25.
				double ageSpread = (spread.length() > 0) ? number(spread, "age spread") : -1;
				double widthFrac = (widthPercent.length() > 0) ? number(widthPercent, "width") / 100 : -1;
				if (tc == null)
					continue;
				TransectColumn.TextLabel t = tc.new TextLabel();
				t.point = new util.Point(x, age);
				t.text = new RichText(field(f, 3), fileInfo);
				t.font = new TSCFont(field(f, 4));
				t.ageSpread = ageSpread;
				t.widthFrac = widthFrac;
				tc.textLabels.add(t);
			} else
				throw fatal("unexpected line \"" + kind + "\" in a transect column");
		}
		if (gp != null)
			polygons.add(closePolygon(gp, ids, styles));
		if (tc == null)
			return;
		if (grid.size() > 0)
			tc.setParsedGrid(grid, polygons, xRowLine);
		else if (polygons.size() > 0)
			error("the transect \"" + tc.getName() + "\" has polygons but no grid; they are skipped");
		tc.updateMinMaxAges();
	}

	/** The edges of a polygon: each id to the next, the last back to the first **/
	protected static TransectColumn.GridPolygon closePolygon(TransectColumn.GridPolygon gp,
			Vector<String> ids, Vector<String> styles) {
		for (int i = 0; i < ids.size(); i++) {
			TransectColumn.GridPolygon.GPLine l = new TransectColumn.GridPolygon.GPLine();
			l.id1 = ids.get(i);
			// Wraps around: ids A, B, C give A-B, B-C and C-A. A single id gives one edge from A
			// to itself.
			l.id2 = ids.get((i + 1) % ids.size());
			l.style = styles.get(i);
			gp.lines.add(l);
		}
		return gp;
	}

	/** A blank column has no body **/
	protected void readNothing(String name) throws ParseException {
		// Any body line is an error. nextBodyLine has already taken one line, and skipBlock takes
		// the rest.
		String[] f = nextBodyLine();
		if (f == null)
			return;
		error("the blank column \"" + name + "\" has data; it is ignored");
		skipBlock();
	}
}
