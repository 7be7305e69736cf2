package gui.transect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

import datastore.DataColumn;
import datastore.Datastore;
import datastore.TransectColumn;
import gui.TSCreator;
import util.Point;

/**
 * The transect tools without their dialogs (a JDialog cannot be built headless): the template
 * TemplateGen writes, the datafile TemplateLoader's Save writes (Datastore.writeHeader and
 * TransectColumn.write) read back by Loader1, and TemplateLoader's path parser.
 */
public class TransectTemplateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateHoldsTheAgesAndTheClippingBoxTheLoaderReads() throws Exception {
		TSCreator.db = new Datastore();
		SVGDocument doc = TemplateGen.generateTemplate(10, 60);

		List<String> texts = new ArrayList<String>();
		NodeList nl = doc.getElementsByTagName("text");
		for (int i = 0; i < nl.getLength(); i++)
			texts.add(nl.item(i).getTextContent().trim());
		assertTrue(texts.toString(), texts.contains("Top Age: 10.0"));
		assertTrue(texts.toString(), texts.contains("Base Age: 60.0"));

		// outside the patterns, one rect: the clipping box, 200 wide and 2 units per age unit high
		List<Element> boxes = new ArrayList<Element>();
		nl = doc.getElementsByTagName("rect");
		for (int i = 0; i < nl.getLength(); i++)
			if (!((Element)nl.item(i).getParentNode()).getTagName().equals("pattern"))
				boxes.add((Element)nl.item(i));
		assertEquals(1, boxes.size());
		assertEquals(200, Double.parseDouble(boxes.get(0).getAttribute("width")), 0);
		assertEquals(100, Double.parseDouble(boxes.get(0).getAttribute("height")), 0);
		assertTrue(doc.getElementById("sandstone") != null);
	}

	@Test
	public void savedTransectLoadsBackThroughLoader1() throws Exception {
		// no datapack loaded, as when the program has just started
		Datastore db = new Datastore();
		TSCreator.db = db;
		// two polygons sharing an edge, built as TemplateLoader.fillTransectCol builds them
		TransectColumn col = new TransectColumn("Transect");
		Point[] p = { new Point(0, 10), new Point(50, 10), new Point(100, 10),
			new Point(0, 35), new Point(50, 35), new Point(100, 35) };
		for (int i = 0; i < p.length; i++)
			col.points.add(p[i]);
		col.polygons.add(polygon(col, "sandstone", null, p[0], p[1], p[4], p[3]));
		col.polygons.add(polygon(col, "shale", "Shale\nbody", p[1], p[2], p[5], p[4]));
		assertTrue(col.isValid());

		// what Save as Datafile writes
		File f = tmp.newFile("transect.txt");
		BufferedWriter w = new BufferedWriter(new FileWriter(f));
		db.writeHeader(w);
		col.write(w);
		w.close();
		assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("age units:\tMa"));

		Datastore back = new Datastore();
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = f.getPath();
		fileInfo.workingDir = f.getParent();
		fileInfo.ensureTrailingSlashes();
		back.load(fileInfo);
		assertNull(back.errors);
		TransectColumn read = (TransectColumn)back.getColumnByName("Transect");
		assertEquals(6, read.points.size());
		assertEquals(2, read.polygons.size());
		TransectColumn.Polygon sand = (TransectColumn.Polygon)read.polygons.get(0);
		TransectColumn.Polygon shale = (TransectColumn.Polygon)read.polygons.get(1);
		assertEquals("sandstone", sand.patternFill);
		assertEquals("shale", shale.patternFill);
		assertEquals("Shale<br>body", shale.popup);
		// the shared edge is one line of the column, so the transect is valid again
		assertEquals(7, read.lines.size());
		assertTrue(read.isValid());
		assertEquals(10, read.minAge, 0);
		assertEquals(35, read.maxAge, 0);
	}

	private static TransectColumn.Polygon polygon(TransectColumn col, String pattern, String popup, Point... corners) {
		TransectColumn.Polygon poly = col.new Polygon();
		poly.patternFill = pattern;
		poly.popup = popup;
		poly.genStart(corners[0]);
		for (int i = 1; i < corners.length; i++)
			poly.genLineTo(corners[i], null);
		poly.genClose(null);
		return poly;
	}

	@Test
	public void pathWithHAndVCommandsGivesEveryCorner() throws Exception {
		TemplateLoader.TransectHandler handler = unbuiltLoader().new TransectHandler();
		Vector points = new Vector();
		// absolute and relative H and V, under the element's transform
		boolean smooth = handler.parsePoints("M10,20 H110 v50 h-100 Z", points, AffineTransform.getScaleInstance(2, 2));

		assertEquals(false, smooth);
		assertEquals("[x=20.0 y=40.0, x=220.0 y=40.0, x=220.0 y=140.0, x=20.0 y=140.0]", points.toString());
	}

	/**
	 * The handler is an inner class of the TemplateLoader dialog, and parsePoints uses nothing of
	 * the dialog: an instance made without running a constructor stands as its outer object.
	 */
	private static TemplateLoader unbuiltLoader() throws Exception {
		Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = rf.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> c = (Constructor<?>)rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
			.invoke(factory, TemplateLoader.class, Object.class.getDeclaredConstructor());
		return (TemplateLoader)c.newInstance();
	}
}
