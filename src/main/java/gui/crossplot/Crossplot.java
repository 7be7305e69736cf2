package gui.crossplot;

import static gui.ImageGenerator.num;

import datastore.AccumulationRateColumn;
import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.MetaColumn;
import datastore.RootColumn;
import datastore.RulerColumn;
import datastore.SmartScaleColumn;
import datastore.Unit;
import datastore.ages.InterpolateAgeConverter;

import gui.ExtensionFileFilter;
import gui.ImageGenerator;
import gui.Language;
import gui.Settings;
import gui.TSCSVGCanvas;
import gui.TSCSVGScrollPane;
import gui.settings.TimesPanel;
import gui.tree.DataColumnTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.swing.JSVGCanvas;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

import util.FileUtils;

/**
 * The age/depth crossplot: age across, depth down. The datapoints of the chosen columns become
 * markers where a label is found in both units, the model points are joined as the line of
 * correlation, and the accumulation rates between the model points are drawn beside the depth
 * axis. The model points convert the depth unit's columns into the age unit.
 *
 * The point lists and the SVG document live here; the window is only built when there is a
 * display. Entries whose element CrossplotSettings has removed from the document are dropped from
 * the lists before anything is added or copied.
 */
public class Crossplot {
	/** Index 0 only clears the selection in CrossplotSettings; then the plotted columns. */
	public static List<String> MARKER_COLUMN_NAMES = new ArrayList<String>();
	/** Combo index 0 (type 0, columnType 0), 1 (0,1), 2 (1,0) and 3 (2,0). */
	public static final String[] MARKER_POINT_TYPES = { "Closed Point", "Open Point", "FAD", "LAD" };
	/** The index is the model type. */
	public static final String[] MODEL_POINT_TYPES = { "Closed Point", "Open Point" };
	/** Depths are shown and edited negated (an outcrop depth unit). */
	public static boolean myOCy = false;
	/** Parallel lists: each marker name and the column it came from. */
	public static List<String> MARKER_NAME_LIST = new ArrayList<String>();
	public static List<String> MARKER_COLUMN_LIST = new ArrayList<String>();

	public static final String SVG_NS = SVGDOMImplementation.SVG_NAMESPACE_URI;
	public static final String LOC_ID = "lineOfCorrelation";

	/** Layout of the chart: rate strip, depth axis, plot area. */
	public static final double RATE_X = 10, RATE_W = 70;
	public static final double PLOT_X = 150, PLOT_Y = 60, PLOT_W = 600, PLOT_H = 600;

	protected static final String[] COLUMN_COLORS = { "#008000", "#800080", "#FF8000", "#008080", "#804000" };

	/** One marker or model point. x and y are its place in the chart. */
	public static class AgeDepthPoint {
		public String id;
		public int x, y;
		public double age, depth;
		public String comment = "";
		public int type, columnType;
		public String fill;

		public AgeDepthPoint() {
		}

		public AgeDepthPoint(AgeDepthPoint o) {
			id = o.id;
			x = o.x;
			y = o.y;
			age = o.age;
			depth = o.depth;
			comment = o.comment;
			type = o.type;
			columnType = o.columnType;
			fill = o.fill;
		}
	}

	public List<AgeDepthPoint> age_depth_markers = new ArrayList<AgeDepthPoint>();
	public List<AgeDepthPoint> age_depth_models = new ArrayList<AgeDepthPoint>();
	public List<AgeDepthPoint> tempMarker = new ArrayList<AgeDepthPoint>();
	public List<AgeDepthPoint> tempModel = new ArrayList<AgeDepthPoint>();

	public SVGDocument svgDoc;
	public Element markerGroup, modelGroup, fadGroup, ladGroup;
	protected Element axisGroup, locGroup, rateGroup;

	protected Datastore db;
	public Unit ageUnit = null, depthUnit = null;
	protected double ageMin = 0, ageMax = 10, depthMin = 0, depthMax = 100;
	/** The depth scale of the first facies column of the depth unit (null if there is none). */
	protected SmartScaleColumn smartScale = null;
	protected int serial = 0;

	protected JFrame frame = null;
	protected TSCSVGCanvas canvas = null;
	protected JComboBox ageCombo, depthCombo;
	protected JTree tree;
	/** The last Edit Age/Depth Points window opened (null before). */
	protected CrossplotSettings pointsWindow = null;
	protected boolean refreshPending = false;
	/** Set while the unit combos are changed from here, so they do not choose the units again. */
	protected boolean settingCombos = false;

	public Crossplot(Datastore db) {
		this.db = db;
		// The static lists are reset for each new crossplot.
		MARKER_COLUMN_NAMES = new ArrayList<String>();
		MARKER_COLUMN_NAMES.add(Language.translate("None", true));
		MARKER_NAME_LIST = new ArrayList<String>();
		MARKER_COLUMN_LIST = new ArrayList<String>();
		List<Unit> units = getUnits();
		for (Unit u : units) {
			// A unit whose first word is "Ma" or "Myr" is preferred as the age unit.
			if (ageUnit == null && (u.getFirstWord().equalsIgnoreCase("Ma") || u.getFirstWord().equalsIgnoreCase("Myr")))
				ageUnit = u;
		}
		// Otherwise the first unit becomes age; the first other unit becomes depth. With one unit,
		// depth stays null.
		for (Unit u : units) {
			if (ageUnit == null)
				ageUnit = u;
			else if (depthUnit == null && u != ageUnit)
				depthUnit = u;
		}
		setUnits(ageUnit, depthUnit);
		if (!GraphicsEnvironment.isHeadless())
			showWindow();
	}

	/** The units of the datastore, one per root column. */
	public List<Unit> getUnits() {
		List<Unit> ret = new ArrayList<Unit>();
		Iterator<DataColumn> iter = db.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
			if (dc instanceof RootColumn && dc.unit != null)
				ret.add(dc.unit);
		}
		return ret;
	}

	protected RootColumn getRoot(Unit u) {
		if (u == null)
			return null;
		return db.rootColumn.getChildRoot(u);
	}

	/** Chooses the two units; the chart is drawn again with no markers. */
	public void setUnits(Unit age, Unit depth) {
		ageUnit = age;
		depthUnit = depth;
		RootColumn depthRoot = getRoot(depthUnit);
		myOCy = depthRoot != null && depthRoot.isOutcrop;
		smartScale = makeSmartScale(depthRoot);
		plotColumns(new ArrayList<DataColumn>());
	}

	/** The scale of the first facies column of the depth unit, or null. */
	protected SmartScaleColumn makeSmartScale(RootColumn depthRoot) {
		if (depthRoot == null)
			return null;
		depthRoot.updateMinMaxAges();
		// minAge above maxAge means the depth root holds no ages, so there is nothing to scale.
		if (depthRoot.minAge > depthRoot.maxAge)
			return null;
		try {
			// The times panel is set to the depth root's whole range, so the scale covers all of
			// its columns.
			TimesPanel tp = new TimesPanel(null, depthUnit);
			tp.topMYRadio.setSelected(true);
			tp.topMY.setText(Double.toString(depthRoot.minAge));
			tp.baseMYRadio.setSelected(true);
			tp.baseMY.setText(Double.toString(depthRoot.maxAge));
			SmartScaleColumn ssc = new SmartScaleColumn().setSmartColumn(depthRoot, tp, new Settings(db), db);
			if (ssc.fcID == null || ssc.scaleArray == null)
				return null;
			return ssc;
		} catch (RuntimeException e) {
			// an empty facies column has no scale
			return null;
		}
	}

	// ---------------------------------------------------------------- markers from columns

	/**
	 * Replaces the markers by those of the given columns (groups stand for their data columns).
	 * A datapoint becomes a marker when a datapoint of the same label and event type is found in
	 * the other unit: in the column of the same name there, else in any of its columns.
	 */
	public void plotColumns(List<DataColumn> cols) {
		age_depth_markers.clear();
		// These lists are static, so the most recently plotted crossplot owns them.
		MARKER_COLUMN_NAMES = new ArrayList<String>();
		MARKER_COLUMN_NAMES.add(Language.translate("None", true));
		MARKER_NAME_LIST = new ArrayList<String>();
		MARKER_COLUMN_LIST = new ArrayList<String>();

		List<DataColumn> leaves = new ArrayList<DataColumn>();
		for (DataColumn dc : cols)
			collectDataColumns(dc, leaves);
		// A column matched by name in the other unit is marked done, so selecting both columns of
		// a pair gives each marker once, not twice.
		Set<DataColumn> done = new HashSet<DataColumn>();
		for (DataColumn col : leaves) {
			if (done.contains(col) || col.unit == null)
				continue;
			boolean inAge = ageUnit != null && col.unit.equals(ageUnit);
			boolean inDepth = depthUnit != null && col.unit.equals(depthUnit);
			if (!inAge && !inDepth)
				continue;
			Unit other = inAge ? depthUnit : ageUnit;
			List<DataColumn> candidates = new ArrayList<DataColumn>();
			DataColumn match = db.getColumnByName(other, col.getName());
			if (match != null)
				candidates.add(match);
			else
				collectDataColumns(getRoot(other), candidates);
			done.add(col);
			if (match != null)
				done.add(match);

			// The first plotted column takes marker_color; later ones cycle from index 1. For
			// example, the 2nd column gets #800080, the 5th #804000 and the 6th wraps to #008000.
			String fill = COLUMN_COLORS[(MARKER_COLUMN_NAMES.size() - 1) % COLUMN_COLORS.length];
			if (MARKER_COLUMN_NAMES.size() == 1)
				fill = ImageGenerator.marker_color;
			MARKER_COLUMN_NAMES.add(col.getName());
			int columnType = (col instanceof EventColumn) ? 0 : 1;
			Iterator iter = col.getData();
			while (iter.hasNext()) {
				Datapoint p = (Datapoint)iter.next();
				// Datapoints with no label or a blank one cannot be matched and are skipped.
				if (p.label == null || p.label.trim().length() == 0)
					continue;
				Datapoint q = findMatch(p, candidates);
				if (q == null)
					continue;
				int type = eventType(p);
				// The age always comes from the datapoint on the age-unit side and the depth from
				// the depth-unit side, whichever of the two was selected.
				AgeDepthPoint m = newPoint(inAge ? p.baseAge : q.baseAge, inAge ? q.baseAge : p.baseAge,
						p.label.trim(), fill, type, type == 0 ? columnType : 0);
				age_depth_markers.add(m);
				MARKER_NAME_LIST.add(m.comment);
				MARKER_COLUMN_LIST.add(col.getName());
			}
		}
		computeRanges();
		redraw();
		refreshPointsWindow();
	}

	/** The data columns of a column: itself, or those of a group. */
	protected void collectDataColumns(DataColumn dc, List<DataColumn> out) {
		if (dc == null || dc instanceof RulerColumn)
			return;
		// A block series is plotted as one column even though it is a meta column.
		if (dc instanceof MetaColumn && !(dc instanceof BlockSeriesMetaColumn)) {
			Iterator<DataColumn> iter = ((MetaColumn)dc).getSubColumns();
			while (iter.hasNext())
				collectDataColumns(iter.next(), out);
		} else {
			out.add(dc);
		}
	}

	protected Datapoint findMatch(Datapoint p, List<DataColumn> candidates) {
		String label = p.label.trim();
		int type = eventType(p);
		for (DataColumn dc : candidates) {
			Iterator iter = dc.getData();
			while (iter.hasNext()) {
				Datapoint q = (Datapoint)iter.next();
				// Labels match trimmed and case-insensitively, and the event types must be equal;
				// the first match wins.
				if (q.label != null && q.label.trim().equalsIgnoreCase(label) && eventType(q) == type)
					return q;
			}
		}
		return null;
	}

	/** 1 for a FAD, 2 for a LAD, else 0. */
	protected static int eventType(Datapoint p) {
		if (p.value instanceof String) {
			String s = ((String)p.value).trim();
			if (s.equalsIgnoreCase(EventColumn.FAD))
				return 1;
			if (s.equalsIgnoreCase(EventColumn.LAD))
				return 2;
		}
		return 0;
	}

	// ---------------------------------------------------------------- points

	protected AgeDepthPoint newPoint(double age, double depth, String comment, String cssColor, int type, int columnType) {
		AgeDepthPoint p = new AgeDepthPoint();
		// Ids are "cp0", "cp1", ... and serial is never reset, so ids stay unique for this plot's
		// life; prune matches elements to points by these ids.
		p.id = "cp" + (serial++);
		p.age = age;
		p.depth = depth;
		p.comment = comment == null ? "" : comment;
		p.fill = cssColor;
		p.type = type;
		p.columnType = columnType;
		return p;
	}

	/** Adds a marker; the depth is as CrossplotSettings shows it (negated when myOCy). */
	public void addMarker(double age, double depth, String comment, String cssColor, int type, int columnType) {
		// Pruning must come before the add: the new point has no element in the document yet, so
		// pruning after it would drop the point just added.
		prune();
		age_depth_markers.add(newPoint(age, myOCy ? -depth : depth, comment, cssColor, type, columnType));
		extendRanges(age, myOCy ? -depth : depth);
		redraw();
	}

	/** Adds a model point; the depth is as CrossplotSettings shows it (negated when myOCy). */
	public void addModel(double age, double depth, String comment, String cssColor, int type, int columnType) {
		prune();
		age_depth_models.add(newPoint(age, myOCy ? -depth : depth, comment, cssColor, type, columnType));
		extendRanges(age, myOCy ? -depth : depth);
		redraw();
	}

	/** A click at (x, y) in the chart adds a model point there; false if outside the plot. */
	public boolean addModelAt(double x, double y) {
		if (x < PLOT_X || x > PLOT_X + PLOT_W || y < PLOT_Y || y > PLOT_Y + PLOT_H)
			return false;
		// Linear map from chart position to values. For example, with ages 0..10, x = 450 gives 0
		// + (450 - 150) / 600 * 10 = 5.
		double age = ageMin + (x - PLOT_X) / PLOT_W * (ageMax - ageMin);
		double depth = depthMin + (y - PLOT_Y) / PLOT_H * (depthMax - depthMin);
		// The click's values are rounded to three decimals, e.g. 5.12345 becomes 5.123.
		age = Math.round(age * 1000) / 1000.0;
		depth = Math.round(depth * 1000) / 1000.0;
		// addModel negates again when myOCy, so the depth is negated here to make the stored depth
		// the true chart depth.
		addModel(age, myOCy ? -depth : depth, "", ImageGenerator.model_color, 0, 0);
		refreshPointsWindow();
		return true;
	}

	/** Shows the plot's points in the Edit Age/Depth Points window, if one was opened. */
	protected void refreshPointsWindow() {
		if (pointsWindow != null)
			pointsWindow.updatePointsPanels();
	}

	public void updateMarkersList() {
		prune();
		// The copies are separate objects, so edits to them do not change the plotted points until
		// they are added back.
		tempMarker = new ArrayList<AgeDepthPoint>();
		for (AgeDepthPoint p : age_depth_markers)
			tempMarker.add(new AgeDepthPoint(p));
	}

	public void updateModelsList() {
		prune();
		tempModel = new ArrayList<AgeDepthPoint>();
		for (AgeDepthPoint p : age_depth_models)
			tempModel.add(new AgeDepthPoint(p));
	}

	/** Drops the points whose element has been taken out of the chart, and draws again if any. */
	protected void prune() {
		// A single | rather than || so both lists are pruned even when the markers already
		// changed.
		boolean changed = prune(age_depth_markers, markerGroup) | prune(age_depth_models, modelGroup);
		if (changed)
			redraw();
	}

	protected boolean prune(List<AgeDepthPoint> list, Element group) {
		Set<String> drawn = new HashSet<String>();
		for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				drawn.add(((Element)n).getAttribute("id"));
		boolean changed = false;
		for (Iterator<AgeDepthPoint> iter = list.iterator(); iter.hasNext();) {
			if (!drawn.contains(iter.next().id)) {
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	/** The model points from top to bottom (by depth, then age). */
	protected void sortModels() {
		Collections.sort(age_depth_models, new Comparator<AgeDepthPoint>() {
			public int compare(AgeDepthPoint a, AgeDepthPoint b) {
				// Ties in depth are ordered by age, so equal depths still sort the same way every
				// time.
				if (a.depth != b.depth)
					return a.depth < b.depth ? -1 : 1;
				return Double.compare(a.age, b.age);
			}
		});
	}

	// ---------------------------------------------------------------- ranges and coordinates

	protected void computeRanges() {
		double aMin = Double.POSITIVE_INFINITY, aMax = Double.NEGATIVE_INFINITY;
		double dMin = Double.POSITIVE_INFINITY, dMax = Double.NEGATIVE_INFINITY;
		List<AgeDepthPoint> all = new ArrayList<AgeDepthPoint>(age_depth_markers);
		all.addAll(age_depth_models);
		for (AgeDepthPoint p : all) {
			aMin = Math.min(aMin, p.age);
			aMax = Math.max(aMax, p.age);
			dMin = Math.min(dMin, p.depth);
			dMax = Math.max(dMax, p.depth);
		}
		if (smartScale != null) {
			dMin = Math.min(dMin, Math.min(smartScale.fcTop, smartScale.fcBase));
			dMax = Math.max(dMax, Math.max(smartScale.fcTop, smartScale.fcBase));
		}
		// With no points and no scale, the defaults match the field initial values: 0..10 and
		// 0..100.
		if (aMin > aMax) {
			aMin = 0;
			aMax = 10;
		}
		if (dMin > dMax) {
			dMin = 0;
			dMax = 100;
		}
		double[] a = niceRange(aMin, aMax);
		double[] d = niceRange(dMin, dMax);
		ageMin = a[0];
		ageMax = a[1];
		depthMin = d[0];
		depthMax = d[1];
	}

	/** Widens the ranges (to the next tick) so that the point lies inside. */
	protected void extendRanges(double age, double depth) {
		// This only widens and never narrows; computeRanges is what fits the ranges again.
		if (age < ageMin || age > ageMax) {
			double[] a = niceRange(Math.min(age, ageMin), Math.max(age, ageMax));
			ageMin = a[0];
			ageMax = a[1];
		}
		if (depth < depthMin || depth > depthMax) {
			double[] d = niceRange(Math.min(depth, depthMin), Math.max(depth, depthMax));
			depthMin = d[0];
			depthMax = d[1];
		}
	}

	/**
	 * The step is about a tenth of the span, rounded to 1, 2, 5 or 10 times a power of ten. For
	 * example, span 37 gives raw 3.7, norm 3.7 and step 5.
	 */
	protected static double niceStep(double span) {
		double raw = span / 10;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double norm = raw / mag;
		if (norm < 1.5)
			return mag;
		if (norm < 3.5)
			return 2 * mag;
		if (norm < 7.5)
			return 5 * mag;
		return 10 * mag;
	}

	protected static double[] niceRange(double min, double max) {
		// A zero span would make log10 in niceStep return -infinity; widening by 1 on each side
		// avoids that. For example, 3..3 becomes 2..4 with step 0.2.
		if (max - min <= 0) {
			min -= 1;
			max += 1;
		}
		double step = niceStep(max - min);
		// The ends snap outward to whole steps, so the result always contains min and max and has
		// a width above zero. For example, 13.2..47.9 has step 2, giving 12..48.
		return new double[] { Math.floor(min / step) * step, Math.ceil(max / step) * step };
	}

	public double xOfAge(double age) {
		// Division is safe because niceRange never returns a zero-width range.
		return PLOT_X + (age - ageMin) / (ageMax - ageMin) * PLOT_W;
	}

	public double yOfDepth(double depth) {
		// Depth grows downward, since SVG y grows downward.
		return PLOT_Y + (depth - depthMin) / (depthMax - depthMin) * PLOT_H;
	}

	// ---------------------------------------------------------------- drawing

	/** Builds an empty chart with its groups; the group elements stay for the plot's life. */
	protected void createDocument() {
		svgDoc = (SVGDocument)SVGDOMImplementation.getDOMImplementation().createDocument(SVG_NS, "svg", null);
		Element root = svgDoc.getDocumentElement();
		root.setAttribute("width", num(PLOT_X + PLOT_W + 40));
		root.setAttribute("height", num(PLOT_Y + PLOT_H + 40));
		// Group order is paint order: axes at the back, model points in front of markers.
		axisGroup = group(root, "axes");
		rateGroup = group(root, "accumulationRates");
		fadGroup = group(root, "fadLines");
		ladGroup = group(root, "ladLines");
		locGroup = group(root, "lineOfCorrelationGroup");
		markerGroup = group(root, "markers");
		modelGroup = group(root, "models");
	}

	protected Element group(Element parent, String id) {
		Element g = svgDoc.createElementNS(SVG_NS, "g");
		g.setAttribute("id", id);
		parent.appendChild(g);
		return g;
	}

	protected static void clear(Element e) {
		while (e.getFirstChild() != null)
			e.removeChild(e.getFirstChild());
	}

	/** Draws the whole chart again from the point lists. */
	protected void redraw() {
		if (svgDoc == null)
			createDocument();
		clear(axisGroup);
		clear(rateGroup);
		clear(fadGroup);
		clear(ladGroup);
		clear(locGroup);
		clear(markerGroup);
		clear(modelGroup);
		// Sorting before drawing matters: the line of correlation and the rate intervals join
		// consecutive model points, so they must run by depth.
		sortModels();
		drawAxes();
		// Markers get their x and y before drawRangeLines, and models before the line of
		// correlation and the rates, because those read the rounded chart positions.
		for (AgeDepthPoint m : age_depth_markers) {
			m.x = (int)Math.round(xOfAge(m.age));
			m.y = (int)Math.round(yOfDepth(m.depth));
			markerGroup.appendChild(pointElement(m, m.type, m.columnType == 1, 4));
		}
		drawRangeLines();
		for (AgeDepthPoint m : age_depth_models) {
			m.x = (int)Math.round(xOfAge(m.age));
			m.y = (int)Math.round(yOfDepth(m.depth));
			modelGroup.appendChild(pointElement(m, 0, m.type == 1, 5));
		}
		drawLineOfCorrelation();
		drawAccumulationRates();
		scheduleRefresh();
	}

	protected void drawAxes() {
		String ageName = ageUnit == null ? "" : ageUnit.getName();
		String depthName = depthUnit == null ? "" : depthUnit.getName();
		axisGroup.appendChild(ImageGenerator.rect(svgDoc, PLOT_X, PLOT_Y, PLOT_W, PLOT_H, "fill: none; stroke: black; stroke-width: 1;"));
		double step = niceStep(ageMax - ageMin);
		// step / 1000 tolerates rounding error, so a tick that lands on ageMax is still drawn.
		for (int i = 0; ageMin + i * step <= ageMax + step / 1000; i++) {
			double a = ageMin + i * step;
			double x = xOfAge(a);
			axisGroup.appendChild(ImageGenerator.line(svgDoc, x, PLOT_Y, x, PLOT_Y - 5, "stroke: black; stroke-width: 1;"));
			axisGroup.appendChild(text(x, PLOT_Y - 8, label(a), "middle", 9));
		}
		axisGroup.appendChild(text(PLOT_X + PLOT_W / 2, PLOT_Y - 30, Language.translate("Age", true) + " (" + ageName + ")", "middle", 12));

		List<Double> ticks = new ArrayList<Double>();
		if (smartScale != null) {
			// the smart scale counts negated depths when the facies top lies above its base
			for (int v : smartScale.scaleArray) {
				double d = (v < depthMin || v > depthMax) ? -v : v;
				if (d >= depthMin && d <= depthMax)
					ticks.add(d);
			}
		}
		// Fewer than two usable facies ticks cannot show a scale, so evenly stepped ticks are used
		// instead.
		if (ticks.size() < 2) {
			ticks.clear();
			step = niceStep(depthMax - depthMin);
			for (int i = 0; depthMin + i * step <= depthMax + step / 1000; i++)
				ticks.add(depthMin + i * step);
		}
		for (double d : ticks) {
			double y = yOfDepth(d);
			axisGroup.appendChild(ImageGenerator.line(svgDoc, PLOT_X, y, PLOT_X - 5, y, "stroke: black; stroke-width: 1;"));
			// The stored depth is positive down; the label shows it negated for an outcrop unit.
			axisGroup.appendChild(text(PLOT_X - 8, y + 3, label(myOCy ? -d : d), "end", 9));
		}
		axisGroup.appendChild(text(PLOT_X - 8, PLOT_Y - 8, Language.translate("Depth", true) + " (" + depthName + ")", "end", 12));
	}

	/** Closed or open circle (type 0), or a triangle pointing up for a FAD, down for a LAD. */
	protected Element pointElement(AgeDepthPoint p, int type, boolean open, double r) {
		String style = open ? "fill: white; stroke: " + p.fill + "; stroke-width: 1.5;"
				: "fill: " + p.fill + "; stroke: black; stroke-width: 0.5;";
		Element e;
		if (type == 1 || type == 2) {
			// SVG y grows downward, so s = -1 puts the base below and the apex above (pointing up)
			// for a FAD.
			double s = (type == 1) ? -1 : 1;
			e = svgDoc.createElementNS(SVG_NS, "polygon");
			e.setAttribute("points", num(p.x - r) + "," + num(p.y - s * r * 0.7) + " " + num(p.x + r) + ","
					+ num(p.y - s * r * 0.7) + " " + num(p.x) + "," + num(p.y + s * r));
		} else {
			e = svgDoc.createElementNS(SVG_NS, "circle");
			e.setAttribute("cx", num(p.x));
			e.setAttribute("cy", num(p.y));
			e.setAttribute("r", num(r));
		}
		e.setAttribute("id", p.id);
		e.setAttribute("style", style);
		// The title child gives the point a hover text with its comment, age and depth.
		Element title = svgDoc.createElementNS(SVG_NS, "title");
		title.setTextContent(p.comment + " (" + label(p.age) + ", " + label(p.depth) + ")");
		e.appendChild(title);
		return e;
	}

	/**
	 * A taxon with a FAD and a LAD marker is joined by a line between its two ages: each marker
	 * draws the half on its side, as "fadline(x,y)" or "ladline(x,y)", so that removing a marker
	 * removes its half.
	 */
	protected void drawRangeLines() {
		for (AgeDepthPoint fad : age_depth_markers) {
			if (fad.type != 1)
				continue;
			for (AgeDepthPoint lad : age_depth_markers) {
				// The comment must match exactly and case-sensitively; only the first matching LAD
				// is paired with each FAD.
				if (lad.type != 2 || !lad.comment.equals(fad.comment))
					continue;
				double mx = (fad.x + lad.x) / 2.0, my = (fad.y + lad.y) / 2.0;
				String style = "stroke: " + fad.fill + "; stroke-width: 1; stroke-dasharray: 4,2;";
				Element f = ImageGenerator.line(svgDoc, fad.x, fad.y, mx, my, style);
				// The id carries the marker's rounded chart position.
				f.setAttribute("id", "fadline(" + fad.x + ',' + fad.y + ")");
				fadGroup.appendChild(f);
				Element l = ImageGenerator.line(svgDoc, lad.x, lad.y, mx, my, style);
				l.setAttribute("id", "ladline(" + lad.x + ',' + lad.y + ")");
				ladGroup.appendChild(l);
				break;
			}
		}
	}

	protected void drawLineOfCorrelation() {
		if (age_depth_models.size() < 2)
			return;
		StringBuilder pts = new StringBuilder();
		for (AgeDepthPoint m : age_depth_models)
			pts.append(num(m.x)).append(',').append(num(m.y)).append(' ');
		Element pl = svgDoc.createElementNS(SVG_NS, "polyline");
		pl.setAttribute("id", LOC_ID);
		pl.setAttribute("points", pts.toString().trim());
		pl.setAttribute("style", "fill: none; stroke: " + ImageGenerator.model_color + "; stroke-width: 1.5;");
		locGroup.appendChild(pl);
	}

	/** The rate of each interval between model points as a bar and a number beside the depth axis. */
	protected void drawAccumulationRates() {
		String unitName = (depthUnit == null ? "" : depthUnit.getName()) + "/" + (ageUnit == null ? "" : ageUnit.getFirstWord());
		// The header is drawn even with fewer than two model points, when there are no intervals.
		rateGroup.appendChild(text(RATE_X, PLOT_Y - 20, Language.translate("Acc. rate", true), "start", 10));
		rateGroup.appendChild(text(RATE_X, PLOT_Y - 8, "(" + unitName + ")", "start", 9));
		if (age_depth_models.size() < 2)
			return;
		AccumulationRateColumn acc;
		try {
			acc = new AccumulationRateColumn().setAccuRateCol(this);
		} catch (NumberFormatException e) {
			// two model points of one age: the rate is infinite and cannot be formatted
			return;
		}
		for (int i = 0; i < acc.accuPair.length; i++) {
			// accuPair[i] is taken as the interval between model points i and i+1 in depth order.
			double top = Math.min(age_depth_models.get(i).y, age_depth_models.get(i + 1).y);
			double h = Math.abs(age_depth_models.get(i + 1).y - age_depth_models.get(i).y);
			double rate = acc.accuPair[i].rate;
			// A bar at acc.max is RATE_W (70) wide; infinite rates and a non-positive max get zero
			// width.
			double w = (acc.max > 0 && !Double.isInfinite(rate)) ? rate / acc.max * RATE_W : 0;
			rateGroup.appendChild(ImageGenerator.rect(svgDoc, RATE_X, top, w, h, "fill: #C0C0FF; stroke: " + ImageGenerator.model_color + "; stroke-width: 0.5;"));
			Element t = text(RATE_X + 2, yOfDepth(acc.accuPair[i].depth) + 3, label(rate), "start", 9);
			t.setAttribute("class", "accuRate");
			rateGroup.appendChild(t);
		}
	}

	protected Element text(double x, double y, String s, String anchor, int size) {
		Element e = svgDoc.createElementNS(SVG_NS, "text");
		e.setAttribute("x", num(x));
		e.setAttribute("y", num(y));
		e.setAttribute("style", "font-family: Arial; font-size: " + size + "; text-anchor: " + anchor + ";");
		e.setTextContent(s);
		return e;
	}

	protected static String label(double d) {
		return num(Math.round(d * 1000) / 1000.0);
	}

	// ---------------------------------------------------------------- convert

	/**
	 * The model points (depth in, age out) become an InterpolateAgeConverter that converts the
	 * depth unit's columns into the age unit; they then join the age unit's root. Returns the
	 * error, or null when the columns were converted.
	 */
	public String convert() {
		prune();
		if (age_depth_models.size() == 0)
			return Language.translate("There are no age/depth model points.", true);
		RootColumn ageRoot = getRoot(ageUnit), depthRoot = getRoot(depthUnit);
		if (ageRoot == null || depthRoot == null || ageRoot == depthRoot)
			return Language.translate("Choose an age unit and a different depth unit.", true);
		InterpolateAgeConverter conv = new InterpolateAgeConverter();
		// Each way point is depth in, age out, matching setUnits(depthUnit, ageUnit) below.
		for (AgeDepthPoint m : age_depth_models)
			conv.addWayPoint(m.depth, m.age);
		String err = conv.checkForErrors();
		if (err != null)
			return err;
		conv.setUnits(depthUnit, ageUnit);

		// The columns are gathered first and moved afterwards, so the root's column list is not
		// changed while it is being iterated.
		List<DataColumn> cols = new ArrayList<DataColumn>();
		Iterator<DataColumn> iter = depthRoot.getSubColumns();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
			// Ruler columns stay in the depth root.
			if (!(dc instanceof RulerColumn))
				cols.add(dc);
		}
		for (DataColumn dc : cols) {
			depthRoot.removeColumn(dc);
			dc.convertAges(conv);
			if (dc instanceof MetaColumn)
				((MetaColumn)dc).setUnitRecurse(ageUnit);
			else
				dc.setUnit(ageUnit);
			// A clashing name gets the depth unit's name appended, e.g. "Facies" becomes "Facies
			// (m)".
			if (ageRoot.getColumnByName(dc.getName()) != null)
				dc.setName(dc.getName() + " (" + depthUnit.getName() + ")");
			ageRoot.addColumn(dc);
		}
		// Both roots have lost or gained columns, so their age ranges are computed again.
		depthRoot.updateMinMaxAges();
		ageRoot.updateMinMaxAges();
		return null;
	}

	// ---------------------------------------------------------------- file

	/**
	 * Writes the age/depth text file: a title line, the two units, then one TAB-separated line per
	 * point: marker|model, age, depth, type, columnType, colour, comment.
	 */
	public void saveToFile(String path) throws Exception {
		// Pruning first keeps points already removed from the chart out of the file.
		prune();
		Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			w.write("Age-Depth file\n");
			w.write("age units:\t" + (ageUnit == null ? "" : ageUnit.toString()) + "\n");
			w.write("depth units:\t" + (depthUnit == null ? "" : depthUnit.toString()) + "\n");
			for (AgeDepthPoint p : age_depth_markers)
				writePoint(w, "marker", p);
			for (AgeDepthPoint p : age_depth_models)
				writePoint(w, "model", p);
		} finally {
			w.close();
		}
	}

	protected void writePoint(Writer w, String kind, AgeDepthPoint p) throws Exception {
		// Tabs and line breaks in a comment become spaces, so each point stays one line of at most
		// 7 fields.
		String comment = p.comment == null ? "" : p.comment.replaceAll("[\t\r\n]", " ");
		w.write(kind + "\t" + p.age + "\t" + p.depth + "\t" + p.type + "\t" + p.columnType + "\t" + p.fill + "\t" + comment + "\n");
	}

	/** Reads a file written by saveToFile; its points replace the markers and models. */
	public void loadFromFile(String path) throws Exception {
		List<AgeDepthPoint> markers = new ArrayList<AgeDepthPoint>(), models = new ArrayList<AgeDepthPoint>();
		Unit age = ageUnit, depth = depthUnit;
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			int n = 0;
			while ((line = r.readLine()) != null) {
				n++;
				// The -1 limit keeps trailing empty fields, so a point with an empty comment still
				// splits into 7 fields.
				String[] f = line.split("\t", -1);
				// A unit line naming no existing unit is ignored, and the current unit stays.
				// Other unknown lines, including the title, are skipped.
				if (f[0].equals("age units:") && f.length > 1 && db.getExistingUnitFromString(f[1]) != null)
					age = db.getExistingUnitFromString(f[1]);
				else if (f[0].equals("depth units:") && f.length > 1 && db.getExistingUnitFromString(f[1]) != null)
					depth = db.getExistingUnitFromString(f[1]);
				else if (f[0].equals("marker") || f[0].equals("model")) {
					// The comment field is optional; the first six fields are required.
					if (f.length < 6)
						throw new Exception("Line " + n + ": too few fields.");
					try {
						AgeDepthPoint p = newPoint(Double.parseDouble(f[1]), Double.parseDouble(f[2]), f.length > 6 ? f[6] : "",
								f[5], Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
						(f[0].equals("marker") ? markers : models).add(p);
					} catch (NumberFormatException e) {
						// A bad number is reported with its line number.
						throw new Exception("Line " + n + ": " + e.getMessage());
					}
				}
			}
		} finally {
			r.close();
		}
		// The state is replaced only after the whole file has been read, so a bad line leaves the
		// plot as it was. setUnits is not used because it would clear the markers.
		ageUnit = age;
		depthUnit = depth;
		RootColumn depthRoot = getRoot(depthUnit);
		myOCy = depthRoot != null && depthRoot.isOutcrop;
		smartScale = makeSmartScale(depthRoot);
		age_depth_markers = markers;
		age_depth_models = models;
		computeRanges();
		redraw();
		refreshPointsWindow();
		if (ageCombo != null) {
			// Without the flag, the combo listener would call setUnits, which replots with no
			// columns and throws away the points just loaded.
			settingCombos = true;
			ageCombo.setSelectedItem(ageUnit);
			depthCombo.setSelectedItem(depthUnit);
			settingCombos = false;
		}
	}

	// ---------------------------------------------------------------- window

	protected void showWindow() {
		frame = new JFrame(Language.translate("Crossplot", true));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JPanel left = new JPanel(new BorderLayout());
		JPanel unitsPanel = new JPanel(new GridLayout(4, 1));
		ageCombo = new JComboBox(getUnits().toArray());
		depthCombo = new JComboBox(getUnits().toArray());
		ageCombo.setSelectedItem(ageUnit);
		depthCombo.setSelectedItem(depthUnit);
		unitsPanel.add(new JLabel(Language.translate("Age unit (across)", true)));
		unitsPanel.add(ageCombo);
		unitsPanel.add(new JLabel(Language.translate("Depth unit (down)", true)));
		unitsPanel.add(depthCombo);
		ActionListener unitListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Unit a = (Unit)ageCombo.getSelectedItem(), d = (Unit)depthCombo.getSelectedItem();
				// Units are compared by identity; reselecting the same pair does not clear the
				// markers.
				if (!settingCombos && (a != ageUnit || d != depthUnit))
					setUnits(a, d);
			}
		};
		ageCombo.addActionListener(unitListener);
		depthCombo.addActionListener(unitListener);
		left.add(unitsPanel, BorderLayout.NORTH);

		tree = new JTree(db.getCrossplotTreeModel());
		tree.setRootVisible(false);
		// Discontiguous selection lets several columns be plotted together.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp,
					boolean leaf, int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
				if (value instanceof DataColumnTreeNode)
					setText(((DataColumnTreeNode)value).col.getName());
				return this;
			}
		});
		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setPreferredSize(new Dimension(250, 300));
		left.add(treeScroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(5, 1));
		addButton(buttons, "Plot Selected Columns", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<DataColumn> cols = new ArrayList<DataColumn>();
				TreePath[] paths = tree.getSelectionPaths();
				for (int i = 0; paths != null && i < paths.length; i++)
					cols.add(((DataColumnTreeNode)paths[i].getLastPathComponent()).col);
				plotColumns(cols);
			}
		});
		addButton(buttons, "Edit Age/Depth Points", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new window; only the last one is refreshed by this plot.
				pointsWindow = new CrossplotSettings(Crossplot.this);
				pointsWindow.updatePointsPanels();
				pointsWindow.setVisible(true);
			}
		});
		addButton(buttons, "Save...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile(true);
			}
		});
		addButton(buttons, "Load...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile(false);
			}
		});
		addButton(buttons, "Convert", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String err = convert();
				if (err != null)
					JOptionPane.showMessageDialog(frame, err, "Error...", JOptionPane.ERROR_MESSAGE);
				else
					JOptionPane.showMessageDialog(frame, Language.translate("The columns were converted to ", true) + ageUnit.getName() + ".");
			}
		});
		left.add(buttons, BorderLayout.SOUTH);

		canvas = new TSCSVGCanvas();
		// The chart is handed over as a copy each time it changes, so the canvas need not follow
		// changes to the document.
		canvas.setDocumentState(JSVGCanvas.ALWAYS_STATIC);
		canvas.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a single left click adds a point.
				if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
					return;
				try {
					// The screen point is mapped back through the view box into chart coordinates.
					Point2D p = canvas.getViewBoxTransform().inverseTransform(e.getPoint(), null);
					addModelAt(p.getX(), p.getY());
				} catch (Exception ex) {
					// not invertible: no point
				}
			}
		});
		TSCSVGScrollPane scroll = new TSCSVGScrollPane(canvas);

		frame.getContentPane().add(left, BorderLayout.WEST);
		frame.getContentPane().add(scroll, BorderLayout.CENTER);
		frame.setSize(1100, 800);
		refreshPending = false;
		// The canvas gets its own copy, and the source document stays editable here.
		canvas.setDocument(copyOfChart());
		// CrossplotSettings removes points straight from the document: show that too
		((AbstractDocument)svgDoc).setEventsEnabled(true);
		((EventTarget)svgDoc).addEventListener("DOMNodeRemoved", new EventListener() {
			public void handleEvent(Event evt) {
				scheduleRefresh();
			}
		}, false);
		frame.setVisible(true);
	}

	protected void addButton(JPanel p, String label, ActionListener l) {
		JButton b = new JButton(Language.translate(label, true));
		b.addActionListener(l);
		p.add(b);
	}

	protected void chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser();
		ExtensionFileFilter eff = new ExtensionFileFilter();
		eff.setDescription("Age-Depth file (*.txt)");
		eff.addExtension("txt", true);
		chooser.setFileFilter(eff);
		int ret = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
		if (ret != JFileChooser.APPROVE_OPTION)
			return;
		String fileName = FileUtils.appendExtension(chooser.getSelectedFile().getAbsolutePath(), "txt");
		try {
			if (save)
				saveToFile(fileName);
			else
				loadFromFile(fileName);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, e.getLocalizedMessage(), "Error...", JOptionPane.ERROR_MESSAGE);
		}
	}

	protected SVGDocument copyOfChart() {
		return (SVGDocument)DOMUtilities.deepCloneDocument(svgDoc, SVGDOMImplementation.getDOMImplementation());
	}

	/** Shows the changed chart once the current batch of changes is done. */
	protected void scheduleRefresh() {
		// canvas is null without a display, so nothing is scheduled then. Many changes in one
		// event cost one copy of the chart.
		if (canvas == null || refreshPending)
			return;
		refreshPending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The flag is reset before the copy is taken, so a change made from here on
				// schedules another refresh.
				refreshPending = false;
				canvas.setDocument(copyOfChart());
			}
		});
	}
}
