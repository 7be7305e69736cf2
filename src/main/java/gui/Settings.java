package gui;

import datastore.Coloring;
import datastore.DataColumn;
import datastore.Datastore;
import datastore.RootColumn;
import datastore.Unit;

import gui.settings.SelectedTimes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.tree.TreeNode;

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

	public double topAge = 0;
	public double baseAge = 100;
	public double unitsPerMY = UNITS_PER_VERT_SCALE;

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

	/** Age spans (lower, upper) of the checked search results, one entry per check. */
	protected List<double[]> searchAgeSpans = new ArrayList<double[]>();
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
			if (TSCreator.autoGenOptions != null && u != null)
				st = TSCreator.autoGenOptions.getSTForUnit(u);
			if (st == null)
				st = new SelectedTimes();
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
		if (base != null) ret.copyFrom(base);
		if (st == null) return ret;

		double top = st.topAge;
		double bottom = st.baseAge;
		boolean neg = (u != null && u.isNegated());
		if (Double.isNaN(top) || Double.isNaN(bottom)) {
			RootColumn root = findRoot(ds, u);
			if (root != null) {
				root.updateMinMaxAgesMetaOnly();
				if (root.minAge <= root.maxAge) {
					if (Double.isNaN(top)) top = neg ? root.maxAge : root.minAge;
					if (Double.isNaN(bottom)) bottom = neg ? root.minAge : root.maxAge;
				}
			}
		}
		if (neg) {
			top = -top;
			bottom = -bottom;
		}
		if (!Double.isNaN(top)) ret.topAge = top;
		if (!Double.isNaN(bottom)) ret.baseAge = bottom;
		if (st.vertScale > 0) ret.unitsPerMY = st.vertScale * UNITS_PER_VERT_SCALE;
		return ret;
	}

	/** The root of a unit in ds, or null. */
	protected static RootColumn findRoot(Datastore ds, Unit u) {
		if (ds == null || ds.rootColumn == null || u == null) return null;
		Iterator<DataColumn> iter = ds.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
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
		if (!searchColumns.contains(dc)) searchColumns.add(dc);
		TreeNode parent = dc.getParent();
		while (parent instanceof DataColumn) {
			DataColumn p = (DataColumn)parent;
			if (!p.isSelected()) p.setSelected(true);
			if (p instanceof RootColumn) break;
			parent = p.getParent();
		}
	}

	/** Adds (selected) or removes the age span of one search result. */
	public void updateAgeSet(boolean selected, Double lbound, Double ubound) {
		if (lbound == null || ubound == null) return;
		double lo = Math.min(lbound, ubound);
		double hi = Math.max(lbound, ubound);
		if (selected) {
			searchAgeSpans.add(new double[] {lo, hi});
			return;
		}
		for (Iterator<double[]> iter = searchAgeSpans.iterator(); iter.hasNext(); ) {
			double[] span = iter.next();
			if (span[0] == lo && span[1] == hi) {
				iter.remove();
				return;
			}
		}
	}

	/**
	 * Sets the time window of the current unit (ds.currentSubRoot) to cover every checked search
	 * result; a single age gets one age unit on either side. Nothing changes when no result is
	 * checked.
	 */
	public void updateAgeFromSearchResults() {
		if (searchAgeSpans.isEmpty() || ds == null || ds.currentSubRoot == null) return;
		double lo = Double.POSITIVE_INFINITY;
		double hi = Double.NEGATIVE_INFINITY;
		for (double[] span : searchAgeSpans) {
			lo = Math.min(lo, span[0]);
			hi = Math.max(hi, span[1]);
		}
		if (lo == hi) {
			lo -= 1;
			hi += 1;
		}
		Unit u = ds.currentSubRoot.unit;
		SelectedTimes st = getSelectedTimes(u);
		if (u != null && u.isNegated()) {
			st.topAge = hi;
			st.baseAge = lo;
		} else {
			st.topAge = lo;
			st.baseAge = hi;
		}
		st.checkIsValid(u != null ? u : new Unit(""));
		setSelectedTimes(u, st);
		changedDefaultTopAge = true;
		changedDefaultBaseAge = true;
	}

	/** Forgets the checked search results (for a new search). */
	public void clearSearchResults() {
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
		openCommentsPanes.clear();
	}

	// ---------------------------------------------------------------- XML and style helpers

	/** The text directly inside an element (its text and CDATA children). */
	public static String getNodeTextContent(Element e) {
		StringBuilder ret = new StringBuilder();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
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
			case 2: return "stroke-dasharray: 6, 3; ";
			case 3: return "stroke-dasharray: 1, 2; ";
			default: return "stroke-dasharray: none; ";
		}
	}
}
