package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.RangeColumn;
import datastore.ZoneColumn;
import managers.DatabaseManager;
import model.BlankColumn;
import model.BlockColumn;
import model.BlockData;
import model.ChronColumn;
import model.ChronData;
import model.Column;
import model.Data;
import model.Datapack;
import model.EventColumn;
import model.EventData;
import model.FaciesColumn;
import model.FaciesData;
import model.FreehandColumn;
import model.FreehandPoint;
import model.FreehandPolygonData;
import model.ModelIdentifier;
import model.PointColumn;
import model.PointData;
import model.RangeData;
import model.SequenceColumn;
import model.SequenceData;
import model.TransectColumn;
import model.TransectLine;
import model.TransectPolygonData;
import model.TransectTextData;
import model.storage.Query;

/**
 * Converts the datapacks under src/test/resources/converter through Converter.tabDelimtedToDatabase
 * (what the Start button runs for each picked file) and reads every datapack, column and data row
 * back through the model Factories, comparing them with what a Datastore loads from the same file.
 */
public class ConverterTest {
	private static final double TOP = -1e9, BASE = 1e9, EPS = 1e-9;
	/** The column the last call of column() found **/
	private static Column found;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void headless() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// the log and the progress bar that initGUI would make; no window is built
		setStatic("task", new JTextArea());
		setStatic("progressBar", new JProgressBar());
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field f = Converter.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object getStatic(String name) throws Exception {
		Field f = Converter.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static File pack(String name) throws Exception {
		return new File(ConverterTest.class.getResource("/converter/" + name).toURI());
	}

	@Test
	public void convertsEveryColumnTypeAndKeepsTheFirstDatapack() throws Exception {
		// what the Start button's worker thread does with two picked datapacks
		File db = new File(tmp.getRoot(), "run.sqlite");
		setStatic("database", db);
		String alias = DatabaseManager.getInstance().createNewDatabase(db.getPath());
		setStatic("connectedDB", alias);
		Converter conv = new Converter();
		conv.tabDelimtedToDatabase(pack("pack.txt"), db);
		conv.tabDelimtedToDatabase(pack("second.txt"), db);
		assertEquals(alias, getStatic("connectedDB"));

		Set<String> types = new HashSet<String>();
		assertEquals(11, compareDatapack(pack("pack.txt"), alias, types));
		assertEquals(new HashSet<String>(Arrays.asList("Block", "Event", "Range", "Sequence", "Chron",
				"Facies", "Point", "Freehand", "Transect", "Blank")), types);
		assertEquals(1, compareDatapack(pack("second.txt"), alias, types));
	}

	@Test
	public void withoutTheBaseDatabaseThePackIsSkipped() throws Exception {
		String base = ProgramInfo.get("TSC_BASE_SQLITE_DATABASE");
		ProgramInfo.put("TSC_BASE_SQLITE_DATABASE", new File(tmp.getRoot(), "missing.sqlite").getPath());
		try {
			File db = new File(tmp.getRoot(), "none.sqlite");
			new Converter().tabDelimtedToDatabase(pack("second.txt"), db);
			assertNull(getStatic("connectedDB"));
			assertFalse(db.exists());
			assertTrue(((JTextArea) getStatic("task")).getText().startsWith("|---- Error opening database ----|"));
		} finally {
			ProgramInfo.put("TSC_BASE_SQLITE_DATABASE", base);
		}
	}

	private static List<Datapack> inDatabase(List<Datapack> dps, String alias) {
		List<Datapack> ret = new ArrayList<Datapack>();
		for (Datapack dp : dps)
			if (dp.getIdentifier().getDatabase().equals(alias))
				ret.add(dp);
		return ret;
	}

	/** Compares the stored datapack with the file loaded afresh; returns the number of stored columns. **/
	private int compareDatapack(File file, String alias, Set<String> types) throws Exception {
		Datastore ds = new Datastore();
		DataColumn.FileInfo fi = new DataColumn.FileInfo();
		fi.loadPath = file.getPath();
		fi.workingDir = file.getParent();
		fi.ensureTrailingSlashes();
		ds.load(fi);

		List<Datapack> dps = inDatabase(Datapack.Factory.getByName(file.getName()), alias);
		assertEquals(1, dps.size());
		Datapack dp = dps.get(0);
		assertEquals(ds.getCurrentUnits().getName(), dp.getAgeUnits());
		assertEquals(ds.defaultColorScheme.toString(), dp.getDefaultChronostrat());

		int n = 0;
		Iterator it = ds.currentSubRoot.getSubColumns();
		while (it.hasNext())
			n += compareTree((DataColumn) it.next(), dp, types);
		return n;
	}

	private int compareTree(DataColumn dcol, Datapack dp, Set<String> types) {
		Column host = compareColumn(dcol, dp, null, 0, types);
		int n = (host == null) ? 0 : 1;
		for (int i = 0; dcol.overlays != null && i < dcol.overlays.size(); i++, n++)
			compareColumn((DataColumn) dcol.overlays.get(i), dp, host, i + 1, types);
		for (int i = 0; dcol.underlays != null && i < dcol.underlays.size(); i++, n++)
			compareColumn((DataColumn) dcol.underlays.get(i), dp, host, -i - 1, types);
		Enumeration e = dcol.children();
		while (e.hasMoreElements())
			n += compareTree((DataColumn) e.nextElement(), dp, types);
		return n;
	}

	/**
	 * The freehand columns laid over host; findByTitle leaves overlays out, so their ids come from
	 * the overlay link.
	 */
	private static List<ModelIdentifier> overlays(Column host) {
		Query q = new Query("SELECT '#' AS database, fc.id AS id FROM #.freehand_columns AS fc "
				+ "JOIN #.columns AS col ON (fc.columns_id = col.id) WHERE col.overlay_id = :host");
		q.useDatabase(host.getIdentifier().getDatabase());
		q.setInt("host", host.getColumnIdentifier().getId());
		List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(q.executeQuery(),
				ModelIdentifier.FREEHAND_COLUMN);
		q.close();
		return ids;
	}

	/** The one column of this title, class and datapack, with the header fields of dcol **/
	private static <C extends Column> C column(List<C> cols, DataColumn dcol, Datapack dp, Column host,
			int overlayPos) {
		List<C> mine = new ArrayList<C>();
		for (C c : cols)
			if (c.getIdentifier().getDatabase().equals(dp.getIdentifier().getDatabase())
					&& c.getDatapackIdentifier().getId() == dp.getIdentifier().getId())
				mine.add(c);
		assertEquals(dcol.name, 1, mine.size());
		C c = mine.get(0);
		found = c;
		assertEquals(dcol.name, c.getTitle());
		assertEquals(dcol.getMyWidth(), c.getWidth(), EPS);
		assertEquals(dcol.color == null ? "default" : dcol.color.toString(), c.getColor());
		assertEquals(dcol.selected, c.isOnOff());
		assertEquals(dcol.drawTitle, c.isShowTitle());
		assertEquals(dcol.popup, c.getPopupText());
		assertEquals(overlayPos, c.getOverlayPos());
		assertEquals(host == null ? 0 : host.getColumnIdentifier().getId(), c.getOverlayId());
		assertEquals(dp.getIdentifier().getId(), c.getDatapack().getIdentifier().getId());
		return c;
	}

	private static List<Datapoint> points(DataColumn dcol) {
		List<Datapoint> ret = new ArrayList<Datapoint>();
		Iterator it = dcol.getData();
		while (it.hasNext())
			ret.add((Datapoint) it.next());
		return ret;
	}

	/** Stored rows in the order they were written, checked against the datapoints for count and ages **/
	private static <D extends Data> List<D> rows(List<D> rows, List<Datapoint> pts) {
		rows = sorted(rows);
		assertEquals(pts.size(), rows.size());
		double begin = 0;
		for (int i = 0; i < pts.size(); i++) {
			Datapoint p = pts.get(i);
			Data d = rows.get(i);
			assertEquals(begin, d.getBeginAge(), EPS);
			assertEquals(p.baseAge, d.getEndAge(), EPS);
			assertEquals(p.popup, d.getPopup());
			begin = p.baseAge;
		}
		return rows;
	}

	private static int lineStyle(int t) {
		return (t == Datapoint.DASHED_LINE || t == Datapoint.DOTTED_LINE) ? t : 1;
	}

	/** The stored column of dcol, or null for groups and series children, which are not stored **/
	private Column compareColumn(DataColumn dcol, Datapack dp, Column host, int overlayPos, Set<String> types) {
		String t = dcol.name;
		List<Datapoint> pts = points(dcol);
		if (dcol instanceof ZoneColumn && !(dcol.getColParent() instanceof BlockSeriesMetaColumn)) {
			BlockColumn c = column(BlockColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			List<BlockData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(lineStyle(pts.get(i).lineType), rows.get(i).getLineStyle());
			}
			types.add("Block");
		} else if (dcol instanceof datastore.RangeColumn) {
			model.RangeColumn c = column(model.RangeColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			List<RangeData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(((RangeColumn.RCDatapoint) pts.get(i)).type, rows.get(i).getAbundance());
			}
			types.add("Range");
		} else if (dcol instanceof BlockSeriesMetaColumn && ((BlockSeriesMetaColumn) dcol).type == 1) {
			ChronColumn c = column(ChronColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			assertEquals(dcol.getMyWidth(), c.getSeriesWidth(), EPS);
			List<ChronData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(pts.get(i).value.toString(), rows.get(i).getPolarity());
			}
			types.add("Chron");
		} else if (dcol instanceof datastore.PointColumn) {
			datastore.PointColumn pc = (datastore.PointColumn) dcol;
			PointColumn c = column(PointColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			assertEquals(pc.fillColor == null ? "default" : pc.fillColor.toString(), c.getFillColor());
			assertEquals(pc.drawLine, c.isLine());
			assertEquals(pc.drawSmooth, c.isSmoothed());
			assertEquals(pc.minWindow, c.getRangeLow(), EPS);
			assertEquals(pc.maxWindow, c.getRangeHigh(), EPS);
			List<PointData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(((Double) pts.get(i).value).doubleValue(), rows.get(i).getxValue(), EPS);
				assertEquals(pts.get(i).baseAge, rows.get(i).getAgeValue(), EPS);
			}
			types.add("Point");
		} else if (dcol instanceof datastore.EventColumn) {
			EventColumn c = column(EventColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			List<EventData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(pts.get(i).value, rows.get(i).getType());
				assertEquals(lineStyle(pts.get(i).lineType), rows.get(i).getLineStyle());
			}
			types.add("Event");
		} else if (dcol instanceof BlockSeriesMetaColumn && ((BlockSeriesMetaColumn) dcol).type == 2) {
			FaciesColumn c = column(FaciesColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			assertEquals(dcol.getMyWidth(), c.getSeriesWidth(), EPS);
			List<FaciesData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(pts.get(i).value.toString(), rows.get(i).getPattern());
				assertEquals(pts.get(i).series, rows.get(i).getSeriesLabel());
				assertEquals(pts.get(i).member, rows.get(i).getMembers());
			}
			types.add("Facies");
		} else if (dcol.getClass() == DataColumn.class) {
			column(BlankColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			types.add("Blank");
		} else if (dcol instanceof datastore.SequenceColumn) {
			SequenceColumn c = column(SequenceColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			assertEquals(((datastore.SequenceColumn) dcol).type == 2, c.isTrend());
			List<SequenceData> rows = rows(c.getDataByAge(TOP, BASE), pts);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(pts.get(i).label, rows.get(i).getLabel());
				assertEquals(pts.get(i).direction.equals("SB"), rows.get(i).isSequenceBoundry());
				assertEquals(datastore.SequenceColumn.getSeverityName(pts.get(i).value).toLowerCase(),
						rows.get(i).getSeverity());
			}
			types.add("Sequence");
		} else if (dcol instanceof datastore.TransectColumn) {
			datastore.TransectColumn tc = (datastore.TransectColumn) dcol;
			TransectColumn c = column(TransectColumn.Factory.getByTitle(t), dcol, dp, host, overlayPos);
			List<TransectPolygonData> polys = sorted(c.getPolygonByAge(TOP, BASE));
			assertEquals(tc.polygons.size(), polys.size());
			for (int i = 0; i < polys.size(); i++) {
				datastore.TransectColumn.Polygon p = (datastore.TransectColumn.Polygon) tc.polygons.get(i);
				assertEquals(p.popup, polys.get(i).getPopup());
				List<TransectLine> lines = polys.get(i).getLines();
				assertEquals(p.lines.size(), lines.size());
				for (int j = 0; j < lines.size(); j++) {
					datastore.TransectColumn.Line l = (datastore.TransectColumn.Line) p.lines.get(j);
					TransectLine m = lines.get(j);
					assertEquals(l.getDatafileStyle(), m.getType());
					assertEquals(l.a.y, m.getStartAge(), EPS);
					assertEquals(l.b.y, m.getEndAge(), EPS);
					assertEquals(l.a.x, m.getStartWidth(), EPS);
					assertEquals(l.b.x, m.getEndWidth(), EPS);
				}
			}
			List<TransectTextData> texts = sorted(c.getTextByAge(TOP, BASE));
			assertEquals(tc.textLabels.size(), texts.size());
			for (int i = 0; i < texts.size(); i++) {
				datastore.TransectColumn.TextLabel l = (datastore.TransectColumn.TextLabel) tc.textLabels.get(i);
				TransectTextData m = texts.get(i);
				assertEquals(l.text.getOriginalString(), m.getTitle());
				assertEquals(l.point.x, m.getWidthPos(), EPS);
				assertEquals(l.point.y, m.getAgePos(), EPS);
				assertEquals(l.font.getSVGStyle(), m.getStyle());
				assertEquals(l.ageSpread, m.getSpread(), EPS);
				assertEquals(l.widthFrac, m.getWidth(), EPS);
			}
			types.add("Transect");
		} else if (dcol instanceof datastore.FreehandColumn) {
			List prims = ((datastore.FreehandColumn) dcol).primitives;
			FreehandColumn c = column(host == null ? FreehandColumn.Factory.getByTitle(t)
					: FreehandColumn.Factory.getByIdentifiers(overlays(host)), dcol, dp, host, overlayPos);
			assertEquals(0, c.getImageDataByAge(TOP, BASE).size());
			List<FreehandPolygonData> polys = sorted(c.getPolygonDataByAge(TOP, BASE));
			assertEquals(prims.size(), polys.size());
			for (int i = 0; i < polys.size(); i++) {
				datastore.FreehandColumn.Polygon p = (datastore.FreehandColumn.Polygon) prims.get(i);
				FreehandPolygonData m = polys.get(i);
				assertEquals(p.baseAge, m.getEndAge(), EPS);
				assertEquals(p.closed, m.isClosed());
				assertEquals(p.popup, m.getPopup());
				List<FreehandPoint> mp = m.getPoints();
				assertEquals(p.points.size(), mp.size());
				for (int j = 0; j < mp.size(); j++) {
					datastore.FreehandColumn.Polygon.Point q = (datastore.FreehandColumn.Polygon.Point) p.points.get(j);
					assertEquals(q.x, mp.get(j).getWidthPos(), EPS);
					assertEquals(q.y, mp.get(j).getAgePos(), EPS);
				}
			}
			types.add("Freehand");
		} else
			return null;
		return found;
	}

	private static <D extends Data> List<D> sorted(List<D> rows) {
		rows = new ArrayList<D>(rows);
		rows.sort(Comparator.comparingInt((D d) -> d.getDataIdentifier().getId()));
		return rows;
	}
}
