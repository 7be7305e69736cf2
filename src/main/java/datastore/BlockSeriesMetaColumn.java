package datastore;

import datastore.ages.AgeConverter;

import gui.ImageGenerator;
import gui.Settings;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

/**
 * A chron (type 1) or facies (type 2) series: one list of datapoints, whose value is the polarity
 * or the pattern, drawn by child columns that this column makes with createChronAndZoneColumns():
 * a ChronColumn "Chron" or FaciesColumn "Facies" holding the same datapoints, a ZoneColumn
 * "Chron Label" or "Facies Label" with their labels, and, once datapoints carry them, a
 * ZoneColumn "Series Label" with their series and "Members" with their members. This column keeps
 * the data and hands it to the children; the children are rebuilt from it before each drawing.
 *
 * A column loaded with its children already filled (as JSON files store it) has no such children
 * and is treated as a regular MetaColumn (treatAsRegularMetaColumn()).
 *
 * Its width is the width of the whole series; it is shared among the child columns drawn.
 */
public class BlockSeriesMetaColumn extends MetaColumn {
	private static final long serialVersionUID = 1L;

	/** 1 = chron, 2 = facies */
	public int type;

	public int level;

	/** "Chron" or "Facies", always one of these two literals. */
	public String PATTERN_TITLE;

	/** The child columns made by createChronAndZoneColumns(); null until then. */
	protected FaciesColumn seriesColumn = null;
	protected ZoneColumn labelColumn = null;
	protected ZoneColumn seriesLabelColumn = null;
	protected ZoneColumn membersColumn = null;

	/** The width of the whole series, as set with setWidth and written with the column. */
	protected double seriesWidth = 120;

	public BlockSeriesMetaColumn(String colName, int type) {
		this(colName, type, 2);
	}

	public BlockSeriesMetaColumn(String colName, int type, int level) {
		super(colName);
		this.type = type;
		this.level = level;
		if (type == 1)
			PATTERN_TITLE = "Chron";
		else
			PATTERN_TITLE = "Facies";
		myWidth = seriesWidth;
	}

	/**
	 * Makes the child columns that draw this series and hands them the data held so far.
	 */
	public void createChronAndZoneColumns() {
		if (seriesColumn != null)
			return;
		if (type == 1) {
			seriesColumn = new ChronColumn(PATTERN_TITLE);
			labelColumn = new ZoneColumn("Chron Label");
		} else {
			seriesColumn = new FaciesColumn(PATTERN_TITLE);
			labelColumn = new ZoneColumn("Facies Label");
		}
		addSeriesChild(seriesColumn);
		addSeriesChild(labelColumn);
		updateSeriesColumns();
	}

	/**
	 * True when the children are columns of their own (this column did not make them), so it is
	 * edited and written like any MetaColumn.
	 */
	public boolean treatAsRegularMetaColumn() {
		return seriesColumn == null;
	}

	protected void addSeriesChild(DataColumn col) {
		col.setNoEdit("The data of \"" + col.getName() + "\" is edited through its column \"" + getName() + "\".");
		addColumn(col);
	}

	/**
	 * Rebuilds the child columns from this column's data. The series column holds the same
	 * datapoints; the label columns get block points: each label for its datapoint, and series and
	 * members merged over neighbouring datapoints that share them. A label column for series or
	 * members is made when the first datapoint has one.
	 */
	protected void updateSeriesColumns() {
		if (seriesColumn == null)
			return;
		Vector<Datapoint> points = new Vector<Datapoint>();
		synchronized (data) {
			points.addAll(data);
		}
		boolean hasSeries = false, hasMembers = false;
		for (Datapoint p : points) {
			if (p.series != null && p.series.trim().length() > 0) hasSeries = true;
			if (p.member != null && p.member.trim().length() > 0) hasMembers = true;
		}
		if (hasMembers && membersColumn == null) {
			membersColumn = new ZoneColumn("Members");
			addSeriesChild(membersColumn);
		}
		if (hasSeries && seriesLabelColumn == null) {
			seriesLabelColumn = new ZoneColumn("Series Label");
			addSeriesChild(seriesLabelColumn);
		}

		seriesColumn.data.clear();
		labelColumn.data.clear();
		for (Datapoint p : points) {
			seriesColumn.data.add(p);
			labelColumn.data.add(makeBlockPoint(p, p.label));
		}
		if (membersColumn != null)
			fillMergedColumn(membersColumn, points, false);
		if (seriesLabelColumn != null)
			fillMergedColumn(seriesLabelColumn, points, true);

		Iterator<DataColumn> iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
			dc.updateMinMaxAges();
			dc.isOutcrop = isOutcrop;
			dc.fileInfo = fileInfo;
		}
	}

	/** A block point for a label column; its value is never null, "TOP" for breakers. */
	protected ZoneColumn.ZCDatapoint makeBlockPoint(Datapoint p, String label) {
		ZoneColumn.ZCDatapoint z = new ZoneColumn.ZCDatapoint(p);
		if (p.breaker) {
			z.label = "TOP";
		} else {
			z.label = (label == null) ? "" : label.trim();
		}
		z.value = z.label;
		return z;
	}

	/**
	 * Fills a label column with the series (or members) of the datapoints: a datapoint followed by
	 * one with the same text is left out, so the block of the last one covers them all.
	 */
	protected void fillMergedColumn(ZoneColumn col, Vector<Datapoint> points, boolean series) {
		col.data.clear();
		for (int i = 0; i < points.size(); i++) {
			Datapoint p = points.get(i);
			String text = series ? p.series : p.member;
			if (text == null) text = "";
			if (!p.breaker && i + 1 < points.size()) {
				Datapoint next = points.get(i + 1);
				String nextText = series ? next.series : next.member;
				if (nextText == null) nextText = "";
				if (!next.breaker && text.trim().equals(nextText.trim()))
					continue;
			}
			col.data.add(makeBlockPoint(p, text));
		}
	}

	/** Keeps the point and, once the children exist, hands it to them. */
	public void addData(Datapoint dp) {
		super.addData(dp);
		if (seriesColumn != null) {
			seriesColumn.addData(dp);
			labelColumn.addData(makeBlockPoint(dp, dp.label));
		}
	}

	public Iterator getData() {
		if (treatAsRegularMetaColumn()) {
			DataColumn col = getFirstSeriesChild();
			if (col != null)
				return col.getData();
		}
		return super.getData();
	}

	public SortedSet getDrawingDataSet() {
		if (treatAsRegularMetaColumn()) {
			DataColumn col = getFirstSeriesChild();
			if (col != null)
				return col.getDrawingDataSet();
		}
		return super.getDrawingDataSet();
	}

	/** The first chron or facies child, for a column whose children hold the data. */
	protected DataColumn getFirstSeriesChild() {
		Iterator<DataColumn> iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = iter.next();
			if (dc instanceof FaciesColumn)
				return dc;
		}
		return null;
	}

	public void updateMinMaxAges() {
		if (treatAsRegularMetaColumn()) {
			super.updateMinMaxAges();
			return;
		}
		minAge = Double.POSITIVE_INFINITY;
		maxAge = Double.NEGATIVE_INFINITY;
		synchronized (data) {
			Iterator iter = data.iterator();
			while (iter.hasNext()) {
				Datapoint dp = (Datapoint)iter.next();
				if (dp.baseAge > maxAge) maxAge = dp.baseAge;
				if (dp.baseAge < minAge) minAge = dp.baseAge;
			}
		}
	}

	public void finalizeLoading() {
		updateSeriesColumns();
	}

	/** No column from outside joins the children this column made. */
	public int addColumn(DataColumn newCol, boolean addNotClaimed) {
		if (!treatAsRegularMetaColumn())
			return DIDNOTHING;
		return super.addColumn(newCol, addNotClaimed);
	}

	public void setUnit(Unit u) {
		super.setUnit(u);
		Iterator<DataColumn> iter = subColumns.iterator();
		while (iter.hasNext())
			iter.next().setUnit(u);
	}

	public void setFileInfo(FileInfo fileInfo) {
		super.setFileInfo(fileInfo);
		Iterator<DataColumn> iter = subColumns.iterator();
		while (iter.hasNext())
			iter.next().setFileInfo(fileInfo);
	}

	public void setWidth(double newWidth) {
		super.setWidth(newWidth);
		seriesWidth = myWidth;
	}

	public double getMyWidth() {
		if (treatAsRegularMetaColumn())
			return super.getMyWidth();
		return seriesWidth;
	}

	/**
	 * Rebuilds the children and shares the series width among those drawn, then adds them up as
	 * any MetaColumn does.
	 */
	public double getWidth(Settings settings, ImageGenerator ig, double dataHeight) {
		if (!treatAsRegularMetaColumn()) {
			updateSeriesColumns();
			int n = 0;
			Iterator<DataColumn> iter = subColumns.iterator();
			while (iter.hasNext())
				if (iter.next().shouldDraw()) n++;
			if (n > 0) {
				double childWidth = (seriesWidth - (n - 1) * Settings.BORDER_WIDTH) / n;
				iter = subColumns.iterator();
				while (iter.hasNext()) {
					DataColumn dc = iter.next();
					if (dc.shouldDraw())
						dc.setWidth(childWidth);
				}
			}
		}
		return super.getWidth(settings, ig, dataHeight);
	}

	public void drawData(ImageGenerator ig, double startx, double starty, double width, double height,
			Settings settings) {
		super.drawData(ig, startx, starty, width, height, settings);
		drawOverlays(ig, startx, starty, width, height, settings);
	}

	public boolean grayOutIfEmpty(double topAge, double baseAge, boolean en) {
		updateSeriesColumns();
		return super.grayOutIfEmpty(topAge, baseAge, en);
	}

	/**
	 * The series column converts the shared datapoints (adding its gap points), and this column
	 * takes its data back from it.
	 */
	public void convertAges(AgeConverter translator) {
		if (treatAsRegularMetaColumn()) {
			super.convertAges(translator);
			return;
		}
		updateSeriesColumns();
		seriesColumn.convertAges(translator);
		synchronized (data) {
			data.clear();
			data.addAll(seriesColumn.data);
		}
		updateMinMaxAges();
		updateSeriesColumns();
	}

	protected DataColumn.TableInterpreter createTableInterpreter() {
		return new TableInterpreter();
	}

	/**
	 * Writes the series: the header with the keyword chron or facies, then one row per datapoint,
	 * TAB value TAB label TAB age [TAB popup], as chron-only and facies-only columns write them.
	 * A column treated as a regular MetaColumn is written as one, with its children.
	 */
	public void write(Writer w) throws IOException {
		if (treatAsRegularMetaColumn()) {
			super.write(w);
			return;
		}
		if (type == 1)
			writeHeader(w, "chron");
		else
			writeHeader(w, "facies");

		Iterator iter = getData();
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			w.write("\t" + p.value.toString() + "\t");
			if (p.label != null)
				w.write(p.label);
			w.write("\t" + Double.toString(p.baseAge));
			if (p.popup != null) {
				w.write("\t");
				writeRichText(w, p.popup);
			}
			w.write("\r\n");
		}

		writeOverlaysAndUnderlays(w);
	}

	public class TableInterpreter extends DataColumn.TableInterpreter {
		public TableInterpreter() {
			super(new String[] { (type == 1) ? "Polarity" : "Pattern", "Label", "Age", "Popup" },
				new Class[] { String.class, String.class, Double.class, String.class },
				new String[] {
					(type == 1) ? "N (normal), R (reversed) or another polarity; TOP marks a top"
							: "Name of the facies pattern; TOP marks a top",
					"The label of the interval",
					"Base of the interval",
					"Text of popup window."
				});
		}

		public Object getValue(Datapoint p, int col) {
			switch (col) {
				case 0: return p.value;
				case 1: return p.label;
				case 2: return new Double(p.baseAge);
				case 3: return p.popup;
			}
			return null;
		}

		public void setValue(Datapoint p, Object value, int col) {
			if (value == null) value = "";
			switch (col) {
				case 0:
					p.value = value.toString().trim();
					p.breaker = (p.value.toString().compareToIgnoreCase("TOP") == 0);
					if (p.breaker)
						p.value = "TOP";
					break;
				case 1:
					p.label = value.toString();
					break;
				case 2:
					// the age column of the base interpreter
					super.setValue(p, value, 1);
					break;
				case 3:
					p.popup = value.toString();
					break;
			}
		}

		/** The value must be text: ChronColumn draws it as a String. */
		public Datapoint createEmptyDatapoint() {
			Datapoint p = new Datapoint();
			p.value = "";
			return p;
		}
	}
}
