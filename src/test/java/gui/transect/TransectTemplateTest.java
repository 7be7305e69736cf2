package gui.transect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datastore.DataColumn;
import datastore.Datastore;
import datastore.TransectColumn;
import gui.TSCreator;
import util.Point;

/**
 * The transect tools without their dialogs (a JDialog cannot be built headless): the datafile
 * TemplateLoader's Save writes (Datastore.writeHeader and TransectColumn.write), read back by
 * the datapack loader.
 */
public class TransectTemplateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedTransectLoadsBack() throws Exception {
		// no datapack loaded, as when the program has just started
		Datastore db = new Datastore();
		TSCreator.db = db;
		// two polygons sharing an edge, built as TemplateLoader.fillTransectCol builds them
		TransectColumn col = new TransectColumn("Transect");
		// Two rows of three points at y 10 and y 35; the lower row sets maxAge.
		Point[] p = { new Point(0, 10), new Point(50, 10), new Point(100, 10),
			new Point(0, 35), new Point(50, 35), new Point(100, 35) };
		for (int i = 0; i < p.length; i++)
			col.points.add(p[i]);
		// Corners run around each polygon, so p[1]–p[4] is an edge of both.
		col.polygons.add(polygon(col, "sandstone", null, p[0], p[1], p[4], p[3]));
		col.polygons.add(polygon(col, "shale", "Shale\nbody", p[1], p[2], p[5], p[4]));

		// what Save as Datafile writes
		File f = tmp.newFile("transect.txt");
		// Closed before loading, so everything written is flushed to the file.
		BufferedWriter w = new BufferedWriter(new FileWriter(f));
		db.writeHeader(w);
		col.write(w);
		w.close();

		Datastore back = new Datastore();
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = f.getPath();
		fileInfo.workingDir = f.getParent();
		// Ensures the paths end in a slash before file names are appended to them.
		fileInfo.ensureTrailingSlashes();
		back.load(fileInfo);
		// Null means the loader reported no errors.
		assertNull(back.errors);
		TransectColumn read = (TransectColumn)back.getColumnByName("Transect");
		assertEquals(6, read.points.size());
		assertEquals(2, read.polygons.size());
		assertEquals("shale", ((TransectColumn.Polygon)read.polygons.get(1)).patternFill);
		// A newline in the popup comes back as <br>.
		assertEquals("Shale<br>body", ((TransectColumn.Polygon)read.polygons.get(1)).popup);
		// the shared edge is one line of the column, so the transect is valid
		assertEquals(7, read.lines.size());
		assertTrue(read.isValid());
		// The largest y among the points.
		assertEquals(35, read.maxAge, 0);
	}

	private static TransectColumn.Polygon polygon(TransectColumn col, String pattern, String popup, Point... corners) {
		// Polygon is an inner class and needs its column as outer instance.
		TransectColumn.Polygon poly = col.new Polygon();
		poly.patternFill = pattern;
		poly.popup = popup;
		poly.genStart(corners[0]);
		for (int i = 1; i < corners.length; i++)
			poly.genLineTo(corners[i], null);
		// Adds the edge from the last corner back to the first.
		poly.genClose(null);
		return poly;
	}
}
