package gui;

import datastore.Coloring;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.RootColumn;
import datastore.Unit;

import gui.settings.SelectedTimes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import path.ResPath;
import util.FileUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The chart settings: the time window and vertical scale, the drawing flags, the default fonts
 * and colour scheme. A plain object that needs no window.
 *
 * Ages here are in drawing space: y = (age - topAge) * unitsPerMY + starty, with topAge less than
 * baseAge. For a negated unit the drawing space holds the negated ages, so its selected times (in
 * the unit's own ages) are negated when a copy is made for that unit.
 */
public class Settings {
	/** Width of the border between sibling columns, in SVG units (the border lines are 3 wide). */
	public static final double BORDER_WIDTH = 3;
	/** Gap between the images of two units drawn side by side. */
	public static double SUB_IMAGE_SPACING = 20;
	/** SVG units per age unit for a vertical scale of 1 (cm per age unit). */
	public static final double UNITS_PER_VERT_SCALE = 30;

	public Datastore ds;

	/**
	 * Until selected times are set, the window is 0..100 at vertical scale 1, which is 30 SVG
	 * units per age unit.
	 */
	public double topAge = 0;
	public double baseAge = 100;
	public double unitsPerMY = UNITS_PER_VERT_SCALE;

	/**
	 * updateAgeFromSearchResults sets both to true.
	 */
	public boolean changedDefaultTopAge = false;
	public boolean changedDefaultBaseAge = false;

	public boolean doPopups = true;
	public boolean enChartLegend = false;
	public boolean enEventColBG = false;
	public boolean enHideBlockLable = false;
	public boolean enPriority = false;
	public boolean noIndentPattern = false;

	/** The default fonts of the chart. */
	public FontManager fonts = new FontManager();
	/** The scheme that replaces age-based USGS/UNESCO colourings of the columns. */
	public Coloring variableColoring = Coloring.USGS;
	/** The scheme that replaces name-based (NAMED_*) colourings of the columns. */
	public Coloring variableNamedColoring = Coloring.NAMED_USGS;

	/** The selected times per unit, keyed by the unit's lower-case name (with its sign). */
	protected Map<String, SelectedTimes> selectedTimes = new HashMap<String, SelectedTimes>();
	/** The selected times read from a settings file that the Time tab has not shown yet. */
	protected Map<String, SelectedTimes> loadedTimes = new HashMap<String, SelectedTimes>();

	/** Age spans (lower, upper) of the checked search results, one entry per check, by unit key. */
	protected Map<String, List<double[]>> searchAgeSpans = new HashMap<String, List<double[]>>();
	/** Columns that checked search results selected. */
	public List<DataColumn> searchColumns = new ArrayList<DataColumn>();
	/** The comments windows of search results opened so far. */
	protected static List<JFrame> openCommentsPanes = new ArrayList<JFrame>();

	public Settings(Datastore ds) {
		this.ds = ds;
	}

	// ---------------------------------------------------------------- ages

	/** The age lies above (younger than) the window. */
	public boolean isAbove(double age) {
		return age < topAge;
	}

	/** The age lies below (older than) the window. */
	public boolean isBelow(double age) {
		return age > baseAge;
	}

	public boolean isInRange(double age) {
		return age >= topAge && age <= baseAge;
	}

	protected static String unitKey(Unit u) {
		// A null unit keys as "". Lower case makes "Ma" and "ma" share one entry.
		return (u == null) ? "" : u.toString().toLowerCase();
	}

	/**
	 * The selected times of a unit, in the unit's own ages. When none has been set, the batch
	 * options' times for the unit are used, else a default (no ages yet, vertical scale 1); either
	 * is kept, so Datastore.setAutomaticGenSettings fills in the object that later copies read.
	 */
	public SelectedTimes getSelectedTimes(Unit u) {
		String key = unitKey(u);
		SelectedTimes st = selectedTimes.get(key);
		if (st == null) {
			// The batch options are asked only the first time a unit is asked for.
			if (TSCreator.autoGenOptions != null && u != null)
				st = TSCreator.autoGenOptions.getSTForUnit(u);
			if (st == null)
				st = new SelectedTimes();
			// Even the default is stored, so later calls return this same object and see every
			// change made to it.
			selectedTimes.put(key, st);
		}
		return st;
	}

	/**
	 * Stores a unit's selected times (as TimesPanel gives them) and makes them the current window
	 * of this object.
	 */
	public void setSelectedTimes(Unit u, SelectedTimes st) {
		selectedTimes.put(unitKey(u), st);
		// The copy applies the NaN fallbacks and the negation; only its window and scale are kept
		// here.
		Settings s = getReadOnlySettings(ds, u, st, this);
		topAge = s.topAge;
		baseAge = s.baseAge;
		unitsPerMY = s.unitsPerMY;
	}

	/** A copy of these settings with the ages and scale of the given unit. */
	public Settings getReadOnlySettings(Unit u) {
		return getReadOnlySettings(ds, u, getSelectedTimes(u), this);
	}

	/**
	 * Settings for drawing one unit with the given selected times. Flags, fonts and colourings
	 * come from base (the defaults when base is null). Ages that are not set (NaN) fall back to
	 * the data range of the unit's root in ds, else to base's window.
	 */
	public static Settings getReadOnlySettings(Datastore ds, Unit u, SelectedTimes st, Settings base) {
		Settings ret = new Settings(ds);
		// The copy is made first, so with a null st the result keeps base's window unchanged.
		if (base != null) ret.copyFrom(base);
		if (st == null) return ret;

		double top = st.topAge;
		double bottom = st.baseAge;
		boolean neg = (u != null && u.isNegated());
		if (Double.isNaN(top) || Double.isNaN(bottom)) {
			RootColumn root = findRoot(ds, u);
			if (root != null) {
				root.updateMinMaxAgesMetaOnly();
				// A root with minAge above maxAge has no ages; the NaN ages then stay NaN and
				// base's window is kept.
				if (root.minAge <= root.maxAge) {
					// A negated unit takes its top from maxAge, so after negation top is still
					// less than base. Ages 10..50 become -50..-10.
					if (Double.isNaN(top)) top = neg ? root.maxAge : root.minAge;
					if (Double.isNaN(bottom)) bottom = neg ? root.minAge : root.maxAge;
				}
			}
		}
		// st holds the unit's own ages. A negated unit stored as top 50 and base 10 draws as
		// -50..-10.
		if (neg) {
			top = -top;
			bottom = -bottom;
		}
		// An age still NaN after the fallback keeps base's value.
		if (!Double.isNaN(top)) ret.topAge = top;
		if (!Double.isNaN(bottom)) ret.baseAge = bottom;
		// A vertScale of 0 or less keeps base's scale. A vertScale of 0.05 gives 1.5 SVG units per
		// age unit.
		if (st.vertScale > 0) ret.unitsPerMY = st.vertScale * UNITS_PER_VERT_SCALE;
		return ret;
	}

	/** The root of a unit in ds, or null. */
	protected static RootColumn findRoot(Datastore ds, Unit u) {
		if (ds == null || ds.rootColumn == null || u == null) return null;
		Iterator<DataColumn> iter = ds.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
			// Only the direct subcolumns of the chart root are searched.
			if (dc instanceof RootColumn && dc.unit != null && dc.unit.equals(u))
				return (RootColumn)dc;
		}
		return null;
	}

	/** Copies everything but the per-unit map and search state, which stay shared by reference. */
	protected void copyFrom(Settings o) {
		ds = o.ds;
		topAge = o.topAge;
		baseAge = o.baseAge;
		unitsPerMY = o.unitsPerMY;
		changedDefaultTopAge = o.changedDefaultTopAge;
		changedDefaultBaseAge = o.changedDefaultBaseAge;
		doPopups = o.doPopups;
		enChartLegend = o.enChartLegend;
		enEventColBG = o.enEventColBG;
		enHideBlockLable = o.enHideBlockLable;
		enPriority = o.enPriority;
		noIndentPattern = o.noIndentPattern;
		fonts = o.fonts;
		variableColoring = o.variableColoring;
		variableNamedColoring = o.variableNamedColoring;
		selectedTimes = o.selectedTimes;
		searchAgeSpans = o.searchAgeSpans;
		searchColumns = o.searchColumns;
	}

	// ---------------------------------------------------------------- search

	/**
	 * A checked search result selected this column: its groups up to the unit's root are selected
	 * too, so the column is drawn.
	 */
	public void clickedColumnsInSearch(DataColumn dc) {
		if (dc == null) return;
		// A column is listed once, however many results select it.
		if (!searchColumns.contains(dc)) searchColumns.add(dc);
		TreeNode parent = dc.getParent();
		while (parent instanceof DataColumn) {
			DataColumn p = (DataColumn)parent;
			// The walk stops at the first RootColumn above the column.
			if (!p.isSelected()) p.setSelected(true);
			if (p instanceof RootColumn) break;
			parent = p.getParent();
		}
	}

	/**
	 * Adds (selected) or removes the age span of one search result of the current unit
	 * (ds.currentSubRoot). A span without finite ages (a column with no data) is not kept.
	 */
	public void updateAgeSet(boolean selected, Double lbound, Double ubound) {
		if (lbound == null || ubound == null || !Double.isFinite(lbound) || !Double.isFinite(ubound)) return;
		// The bounds are put in order, so (50, 10) and (10, 50) are the same span.
		double lo = Math.min(lbound, ubound);
		double hi = Math.max(lbound, ubound);
		String key = unitKey(ds == null || ds.currentSubRoot == null ? null : ds.currentSubRoot.unit);
		List<double[]> spans = searchAgeSpans.computeIfAbsent(key, k -> new ArrayList<double[]>());
		if (selected) {
			// Every check adds an entry, duplicates included. Two checks of one span therefore
			// need two unchecks.
			spans.add(new double[] {lo, hi});
			return;
		}
		for (Iterator<double[]> iter = spans.iterator(); iter.hasNext(); ) {
			double[] span = iter.next();
			// Spans are compared exactly, so an uncheck must pass the same bounds as the check.
			if (span[0] == lo && span[1] == hi) {
				iter.remove();
				return;
			}
		}
	}

	/**
	 * Sets the time window of the current unit (ds.currentSubRoot) to cover every checked search
	 * result of that unit; a single age gets one age unit on either side. Nothing changes when no
	 * result of the unit is checked.
	 */
	public void updateAgeFromSearchResults() {
		if (ds == null || ds.currentSubRoot == null) return;
		List<double[]> spans = searchAgeSpans.get(unitKey(ds.currentSubRoot.unit));
		if (spans == null || spans.isEmpty()) return;
		double lo = Double.POSITIVE_INFINITY;
		double hi = Double.NEGATIVE_INFINITY;
		for (double[] span : spans) {
			lo = Math.min(lo, span[0]);
			hi = Math.max(hi, span[1]);
		}
		// A single result at age 20 gives the window 19..21.
		if (lo == hi) {
			lo -= 1;
			hi += 1;
		}
		Unit u = ds.currentSubRoot.unit;
		SelectedTimes st = getSelectedTimes(u);
		// A negated unit keeps its larger age as top, because getReadOnlySettings negates both
		// ages.
		if (u != null && u.isNegated()) {
			st.topAge = hi;
			st.baseAge = lo;
		} else {
			st.topAge = lo;
			st.baseAge = hi;
		}
		// A null unit is checked as an unnamed unit, and the result is ignored.
		st.checkIsValid(u != null ? u : new Unit(""));
		// This stores st under its key again and moves this object's window to it.
		setSelectedTimes(u, st);
		changedDefaultTopAge = true;
		changedDefaultBaseAge = true;
	}

	/** Forgets the checked search results (for a new search); the columns they selected stay selected. */
	public void clearSearchResults() {
		// Each column's count is reset before the list is emptied.
		for (DataColumn dc : searchColumns) dc.noofTimesResultSelected = 0;
		searchAgeSpans.clear();
		searchColumns.clear();
		closeCommentsPanes();
	}

	/** Registers an open comments window of a search result. */
	public static void globalOpenCommentsPane(JFrame frame) {
		if (frame != null && !openCommentsPanes.contains(frame)) openCommentsPanes.add(frame);
	}

	/** Closes every comments window registered so far. */
	public static void closeCommentsPanes() {
		for (JFrame f : openCommentsPanes) f.dispose();
		// The list is cleared so that a disposed window is not disposed again.
		openCommentsPanes.clear();
	}

	// ---------------------------------------------------------------- settings files

	/**
	 * Writes a settings file: the drawing flags, colour schemes, default fonts and each unit's
	 * times in a settings element, then the column tree's settings from the chart root.
	 */
	public void saveSettings(File f) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element top = doc.createElement("ChartSettings");
		doc.appendChild(top);
		Element se = doc.createElement("settings");
		top.appendChild(se);
		se.appendChild(createSimpleSetting(doc, "doPopups", "" + doPopups));
		se.appendChild(createSimpleSetting(doc, "enChartLegend", "" + enChartLegend));
		se.appendChild(createSimpleSetting(doc, "enEventColBG", "" + enEventColBG));
		se.appendChild(createSimpleSetting(doc, "enHideBlockLable", "" + enHideBlockLable));
		se.appendChild(createSimpleSetting(doc, "enPriority", "" + enPriority));
		se.appendChild(createSimpleSetting(doc, "noIndentPattern", "" + noIndentPattern));
		se.appendChild(createSimpleSetting(doc, "variableColoring", variableColoring.toString()));
		se.appendChild(createSimpleSetting(doc, "variableNamedColoring", variableNamedColoring.toString()));
		for (Map.Entry<String, SelectedTimes> entry : selectedTimes.entrySet()) {
			SelectedTimes st = entry.getValue();
			// Units whose ages are not both set are left out of the file.
			if (Double.isNaN(st.topAge) || Double.isNaN(st.baseAge)) continue;
			Element ue = doc.createElement("unit");
			// The name is the lower-case key; readSettings rebuilds the unit from it.
			ue.setAttribute("name", entry.getKey());
			ue.appendChild(createSimpleSetting(doc, "topAge", "" + st.topAge));
			ue.appendChild(createSimpleSetting(doc, "baseAge", "" + st.baseAge));
			ue.appendChild(createSimpleSetting(doc, "vertScale", "" + st.vertScale));
			ue.appendChild(createSimpleSetting(doc, "skipEmptyColumns", "" + st.skipEmptyColumns));
			se.appendChild(ue);
		}
		Element fontsE = doc.createElement("fonts");
		fonts.writeSettings(fontsE, doc);
		se.appendChild(fontsE);
		if (ds != null) {
			Element ce = doc.createElement("column");
			ds.rootColumn.writeSettings(ce, doc);
			top.appendChild(ce);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(f));
	}

	public void loadSettings(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			loadSettings(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a settings file that saveSettings wrote. Its column settings go to the columns of ds
	 * with the same ids; columns the file does not name keep theirs.
	 */
	public void loadSettings(InputStream in) throws Exception {
		Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		NodeList nl = top.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element)nl.item(i);
			if (e.getNodeName().equals("settings"))
				readSettings(e);
			else if (e.getNodeName().equals("column") && ds != null) {
				// the chart root finds its columns by id only among those not read yet
				ds.rootColumn.setLoaded(false);
				ds.rootColumn.readSettings(e, this);
			}
		}
	}

	/** Applies resources/settings_xml/default_settings.tsc; a missing or broken file changes nothing. */
	public void loadDefaultSettings() {
		String path = ResPath.getPath("settings_xml.default_settings");
		InputStream in = FileUtils.getInputStream(path);
		if (in == null) {
			ErrorHandler.log("Default settings " + path + " not found");
			return;
		}
		try {
			loadSettings(in);
			in.close();
		} catch (Exception e) {
			ErrorHandler.printException(e, "Unable to read the default settings " + path);
		}
	}

	/** Reads the settings element of a settings file. */
	protected void readSettings(Element se) {
		NodeList nl = se.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element)nl.item(i);
			if (e.getNodeName().equals("fonts")) {
				// Fonts that the file does not name go back to their defaults.
				fonts.resetFonts();
				fonts.readSettings(e);
			} else if (e.getNodeName().equals("unit")) {
				SelectedTimes st = new SelectedTimes();
				// This finds setting elements at any depth under the unit.
				NodeList ul = e.getElementsByTagName("setting");
				for (int j = 0; j < ul.getLength(); j++) {
					Element s = (Element)ul.item(j);
					String name = s.getAttribute("name");
					String value = getNodeTextContent(s).trim();
					try {
						if (name.equals("topAge")) st.topAge = Double.parseDouble(value);
						else if (name.equals("baseAge")) st.baseAge = Double.parseDouble(value);
						else if (name.equals("vertScale")) st.vertScale = Double.parseDouble(value);
						else if (name.equals("skipEmptyColumns")) st.skipEmptyColumns = Boolean.parseBoolean(value);
					} catch (NumberFormatException ex) {}
				}
				Unit u = new Unit(e.getAttribute("name"));
				// Invalid times change neither map.
				if (!st.checkIsValid(u)) continue;
				selectedTimes.put(unitKey(u), st);
				// The same object goes into both maps, so the times the Time tab shows are the
				// times used for drawing.
				loadedTimes.put(unitKey(u), st);
			} else if (e.getNodeName().equals("setting")) {
				String name = e.getAttribute("name");
				String value = getNodeTextContent(e).trim();
				// Any text other than "true", in any case, reads as false.
				boolean b = Boolean.parseBoolean(value);
				if (name.equals("doPopups")) doPopups = b;
				else if (name.equals("enChartLegend")) enChartLegend = b;
				else if (name.equals("enEventColBG")) enEventColBG = b;
				else if (name.equals("enHideBlockLable")) enHideBlockLable = b;
				else if (name.equals("enPriority")) enPriority = b;
				else if (name.equals("noIndentPattern")) noIndentPattern = b;
				else if (name.equals("variableColoring") && Coloring.getColoring(value) != null)
					variableColoring = Coloring.getColoring(value);
				else if (name.equals("variableNamedColoring") && Coloring.getColoring(value) != null)
					variableNamedColoring = Coloring.getColoring(value);
			}
		}
	}

	/**
	 * The times of a unit that a settings file brought and the Time tab has not shown yet, or
	 * null; each is given out once.
	 */
	public SelectedTimes takeLoadedTimes(Unit u) {
		// The entry is removed, so a second call for the unit gives null.
		return loadedTimes.remove(unitKey(u));
	}

	// ---------------------------------------------------------------- XML and style helpers

	/** The text directly inside an element (its text and CDATA children). */
	public static String getNodeTextContent(Element e) {
		StringBuilder ret = new StringBuilder();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Text inside nested elements is not included.
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				ret.append(n.getNodeValue());
		}
		return ret.toString();
	}

	/** An element <setting name="name">value</setting>; no text when value is null. */
	public static Element createSimpleSetting(Document doc, String name, String value) {
		Element e = doc.createElement("setting");
		e.setAttribute("name", name);
		if (value != null) e.appendChild(doc.createTextNode(value));
		return e;
	}

	/** The SVG stroke declarations of a line type: 1 solid, 2 dashed, 3 dotted (others solid). */
	public static String getStroke(int lineType) {
		switch (lineType) {
			case Datapoint.DASHED_LINE: return "stroke-dasharray: 6, 3; ";
			case Datapoint.DOTTED_LINE: return "stroke-dasharray: 1, 2; ";
			default: return "stroke-dasharray: none; ";
		}
	}
}
