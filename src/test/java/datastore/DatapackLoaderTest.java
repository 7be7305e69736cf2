package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import datastore.loader.Loader1;
import datastore.loader.ParseException;

/**
 * The text datapack loader (Loader1 through Datastore.load) and the columns' writers, on one
 * datapack that holds every column type.
 */
public class DatapackLoaderTest {
	public static final String ALL_TYPES = "/datastore/all-types.txt";

	public static File resource(String name) throws Exception {
		return new File(DatapackLoaderTest.class.getResource(name).toURI());
	}

	/** Loads a datapack file as gui.TSCreator.loadDatapack does **/
	public static Datastore load(File f) throws Exception {
		Datastore db = new Datastore();
		db.load(fileInfo(f));
		return db;
	}

	private static DataColumn.FileInfo fileInfo(File f) {
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = f.getPath();
		fileInfo.workingDir = f.getAbsoluteFile().getParent();
		fileInfo.ensureTrailingSlashes();
		return fileInfo;
	}

	/** Loads a datapack text as if it were the file all-types.txt **/
	private static Datastore loadText(String text) throws Exception {
		Datastore db = new Datastore();
		db.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fileInfo(resource(ALL_TYPES)));
		return db;
	}

	private static String text() throws Exception {
		return new String(Files.readAllBytes(resource(ALL_TYPES).toPath()), StandardCharsets.UTF_8);
	}

	private static List<DataColumn> children(DataColumn c) {
		List<DataColumn> ret = new ArrayList<DataColumn>();
		Iterator<DataColumn> iter = ((MetaColumn)c).getSubColumns();
		while (iter.hasNext())
			ret.add(iter.next());
		return ret;
	}

	/** name:Class of each child, in order **/
	private static List<String> tree(DataColumn c) {
		List<String> ret = new ArrayList<String>();
		for (DataColumn dc : children(c))
			ret.add(dc.getName() + ":" + dc.getClass().getSimpleName());
		return ret;
	}

	/** label@age=value, then direction, abundance, line type and popup where set **/
	private static List<String> rows(DataColumn c) {
		List<String> ret = new ArrayList<String>();
		Iterator iter = c.getData();
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			String s = p.label + "@" + p.baseAge + "=" + p.value;
			if (p.direction != null)
				s += " " + p.direction;
			if (p instanceof RangeColumn.RCDatapoint)
				s += " " + ((RangeColumn.RCDatapoint)p).type;
			if (p.lineType != Datapoint.SOLID_LINE)
				s += " /" + p.lineType;
			if (p.popup != null)
				s += " [" + p.popup + "]";
			ret.add(s);
		}
		return ret;
	}

	/** The column of that name; a child of the chart comes before one deeper down **/
	private static DataColumn col(Datastore db, String name) {
		for (DataColumn c : children(db.rootColumn.getFirstChildCol()))
			if (c.getName().equals(name))
				return c;
		DataColumn c = db.getColumnByName(name);
		assertNotNull(name, c);
		return c;
	}

	@Test
	public void loadsEveryColumnType() throws Exception {
		Datastore db = load(resource(ALL_TYPES));
		assertNull(db.errors);

		// one unit; the children keep the order of the group line, not the order of the blocks
		assertEquals(1, children(db.rootColumn).size());
		DataColumn chart = db.rootColumn.getFirstChildCol();
		assertEquals("All Types", chart.getName());
		assertEquals(Arrays.asList("Ma:RulerColumn", "Stages:ZoneColumn", "Fossil Group:MetaColumn",
				"Events:EventColumn", "Ranges:RangeColumn", "Seq:SequenceColumn", "Trend:SequenceColumn",
				"Lith:BlockSeriesMetaColumn", "Magnetics:BlockSeriesMetaColumn", "Facies:FaciesColumn",
				"Polarity:ChronColumn", "Isotopes:PointColumn", "Sketch:FreehandColumn",
				"Section X:TransectColumn", "Empty:DataColumn"), tree(chart));
		assertEquals(Arrays.asList("Zones A:ZoneColumn"), tree(col(db, "Fossil Group")));
		assertEquals(Arrays.asList("Facies:FaciesColumn", "Facies Label:ZoneColumn"), tree(col(db, "Lith")));
		assertEquals(Arrays.asList("Chron:ChronColumn", "Chron Label:ZoneColumn"), tree(col(db, "Magnetics")));

		// column headers and group lines
		DataColumn stages = col(db, "Stages");
		assertEquals(120.0, stages.getMyWidth(), 0);
		assertEquals("Stage boundaries", stages.popup);
		assertEquals("Group popup text", col(db, "Fossil Group").popup);
		DataColumn zones = col(db, "Zones A");
		assertFalse(zones.drawTitle);
		assertEquals("USGS", zones.color.toString());
		assertFalse(col(db, "Empty").isSelected());
		assertTrue(col(db, "Stages").isSelected());
		assertEquals(2, ((SequenceColumn)col(db, "Trend")).type);
		assertEquals(1, ((SequenceColumn)col(db, "Seq")).type);
		assertEquals(60.0, db.patWidthMan.getWidth("Sandstone"), 0);

		// the bodies
		assertEquals(Arrays.asList("TOP@0.0=TOP", "Holocene@0.0117=Holocene [Youngest stage]",
				"Pleistocene@2.58=Pleistocene /2", "Pliocene@5.333=Pliocene /3", "Miocene@10.0=Miocene"),
				rows(stages));
		assertEquals(Arrays.asList("TOP@1.0=TOP", "Zone 1@3.0=Zone 1",
				"Zone 2@7.5=Zone 2 [<a href=\"http://example.org/z2\">more</a>]"), rows(zones));
		assertEquals(Arrays.asList("Taxon A@0.8=LAD /2", "Ash bed@2.0=EVENT /3 [Dated ash]", "Taxon A@3.2=FAD"),
				rows(col(db, "Events")));
		assertEquals(Arrays.asList("Taxon B@0.5=TOP TOP", "Taxon C@1.0=TOP TOP", "Taxon B@4.0=common common",
				"Taxon C@6.0=rare rare [Rare popup]"), rows(col(db, "Ranges")));
		assertEquals(Arrays.asList("SB 1@2.0=1.0 SB", "MFS 1@3.0=0.66 MFS", "SB 2@5.0=0.33 SB"), rows(col(db, "Seq")));
		assertEquals(Arrays.asList("Rise@1.5=1.0 MFS", "Fall@4.5=0.33 SB"), rows(col(db, "Trend")));
		assertEquals(Arrays.asList("@0.0=TOP", "Upper sands@4.0=Sandstone", "Lower clays@9.0=Claystone [Clay popup]"),
				rows(col(db, "Facies")));
		assertEquals(Arrays.asList("@0.0=TOP", "C1n@0.78=N", "C1r@0.99=R"), rows(col(db, "Polarity")));
		assertEquals(Arrays.asList("@0.0=TOP", "Member 1@4.0=Sandstone", "Member 2@8.0=Claystone"),
				rows(col(db, "Lith")));
		// the series hands its data to its children
		DataColumn magnetics = col(db, "Magnetics");
		assertEquals(Arrays.asList("@0.0=TOP", "C1n@0.78=N", "C1r@0.99=R [Reversed popup]"), rows(magnetics));
		assertEquals(rows(magnetics), rows(children(magnetics).get(0)));
		assertEquals(Arrays.asList("TOP@0.0=TOP", "C1n@0.78=C1n", "C1r@0.99=C1r [Reversed popup]"),
				rows(children(magnetics).get(1)));

		PointColumn iso = (PointColumn)col(db, "Isotopes");
		assertEquals(Arrays.asList("@0.5=1.2", "peak@2.0=3.4 [A popup]", "@4.0=0.8"), rows(iso));
		assertEquals(1, iso.pointType);
		assertEquals(Color.black, iso.lineColor);
		assertFalse(iso.drawFill);
		assertFalse(iso.drawSmooth);
		assertEquals(-1.0, iso.minWindow, 0);

		FreehandColumn sketch = (FreehandColumn)col(db, "Sketch");
		assertEquals(1, sketch.primitives.size());
		FreehandColumn.Polygon poly = (FreehandColumn.Polygon)sketch.primitives.get(0);
		assertTrue(poly.smoothed);
		assertEquals(3, poly.points.size());
		FreehandColumn.Polygon.Point p1 = (FreehandColumn.Polygon.Point)poly.points.get(1);
		assertEquals(90.0, p1.x, 0);
		assertEquals(1.0, p1.y, 0);
		assertFalse(p1.smooth);
		// the overlay lies on the column before it, not in the tree
		assertEquals(1, zones.overlays.size());
		FreehandColumn overlay = (FreehandColumn)zones.overlays.get(0);
		assertEquals("Zones A sketch", overlay.getName());
		assertEquals(3, ((FreehandColumn.Polygon)overlay.primitives.get(0)).points.size());
		assertNull(db.getColumnByName("Zones A sketch"));

		TransectColumn section = (TransectColumn)col(db, "Section X");
		assertEquals(5, section.points.size());
		assertEquals(1, section.polygons.size());
		assertEquals(1, section.textLabels.size());
		assertEquals(0.0, section.minAge, 0);
		assertEquals(5.0, section.maxAge, 0);
		TransectColumn.TextLabel label = (TransectColumn.TextLabel)section.textLabels.get(0);
		assertEquals("Sands", label.text.getOriginalString());
		assertEquals(0.3, label.widthFrac, 1e-9);
	}

	@Test
	public void savedDatapackLoadsToTheSameColumnsAndData() throws Exception {
		Datastore db = load(resource(ALL_TYPES));
		// a wavy base, which the datapack text can give a block
		Iterator stages = col(db, "Stages").getData();
		while (stages.hasNext()) {
			Datapoint p = (Datapoint)stages.next();
			if (p.label.equals("Miocene")) {
				p.lineType = Datapoint.WAVY_LINE;
				p.value = null;
			}
		}
		StringWriter first = new StringWriter();
		db.write(first);

		Datastore again = loadText(first.toString());
		assertNull(again.errors);
		StringWriter second = new StringWriter();
		again.write(second);
		// the date line is the day of writing
		assertEquals(first.toString().replaceAll("date:[^\r]*", ""), second.toString().replaceAll("date:[^\r]*", ""));

		assertEquals(tree(db.rootColumn.getFirstChildCol()), tree(again.rootColumn.getFirstChildCol()));
		for (String name : new String[] {"Stages", "Zones A", "Events", "Ranges", "Seq", "Trend", "Lith",
				"Magnetics", "Facies", "Polarity", "Isotopes"})
			assertEquals(name, rows(col(db, name)), rows(col(again, name)));
		assertFalse(col(again, "Zones A").drawTitle);
		assertFalse(col(again, "Empty").isSelected());
		assertEquals("Group popup text", col(again, "Fossil Group").popup);
		assertEquals(60.0, again.patWidthMan.getWidth("Sandstone"), 0);
		assertEquals(1, col(again, "Zones A").overlays.size());
		assertEquals(5, ((TransectColumn)col(again, "Section X")).points.size());
		assertEquals(1, ((TransectColumn)col(again, "Section X")).polygons.size());
	}

	@Test
	public void badLineFailsWithItsLineNumber() throws Exception {
		String[] lines = text().split("\r\n", -1);
		int n = Arrays.asList(lines).indexOf("\tPliocene\t5.333\tdotted\t");
		lines[n] = "\tPliocene\t5.3x\tdotted\t";
		try {
			loadText(String.join("\r\n", lines));
			fail("no ParseException");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("line " + (n + 1) + ":"));
			assertTrue(e.getMessage(), e.getMessage().contains("5.3x"));
		}

		// a problem that leaves the rest readable is reported with its line, and the rest loads
		lines[n] = "\tPliocene\t5.333\tdotted\t";
		int m = Arrays.asList(lines).indexOf("Empty\tblank\t50.0\tnocolor\t\toff\t");
		lines[m] = "Empty\tnosuchtype\t50.0\tnocolor\t\toff\t";
		Datastore db = loadText(String.join("\r\n", lines));
		assertTrue(db.errors, db.errors.startsWith("line " + (m + 1) + ":"));
		assertNotNull(db.getColumnByName("Magnetics"));
	}

	@Test
	public void syntaxCheckAcceptsTheDatapackAndRejectsOtherText() throws Exception {
		new Loader1(new ByteArrayInputStream(text().getBytes(StandardCharsets.UTF_8)), "UTF-8").loadData(null, null);
		try {
			// what a wrong password decrypts to
			new Loader1(new ByteArrayInputStream("\u00e4x\u0007\tq\r\n\tz\r\n".getBytes(StandardCharsets.ISO_8859_1)),
					"UTF-8").loadData(null, null);
			fail("no ParseException");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("line 1:"));
		}
	}

	@Test
	public void unknownEncodingReadsUtf8() throws Exception {
		String pack = "age units:\tMa\r\n\r\nK\u00fcste\tblock\t80.0\tnocolor\t\ton\t\r\n\tTOP\t0.0\t\r\n\t\u00c9tage\t2.0\tsolid\t\r\n";
		Datastore db = new Datastore();
		db.setCurrentUnits("Ma");
		new Loader1(new ByteArrayInputStream(pack.getBytes(StandardCharsets.UTF_8)), "no-such-charset").loadData(db, null);
		assertEquals(Arrays.asList("TOP@0.0=TOP", "\u00c9tage@2.0=\u00c9tage"), rows(col(db, "K\u00fcste")));
	}
}
