package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

import datastore.ChronColumn;
import datastore.DataColumn;
import datastore.DatapackLoaderTest;
import datastore.Datastore;
import datastore.MetaColumn;
import datastore.PointColumn;

/**
 * The datapack of every column type drawn through ColumnImageGenerator, as the chart is drawn
 * for the window and for batch mode, then rendered through RasterSave.
 */
public class ChartDrawingTest {
	/**
	 * An optional minus and an optional fraction, but no exponent, so "1e-5" would match as two
	 * numbers.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");

	/** The first x and y of a shape, or null for an element that is no shape **/
	private static double[] position(Element e) {
		// For polygons and paths this takes the first two numbers of "points" or "d". Command
		// letters are skipped, so "M 10 20 L 30 40" gives [10, 20].
		String tag = e.getTagName(), s;
		if (tag.equals("rect"))
			s = e.getAttribute("x") + " " + e.getAttribute("y");
		else if (tag.equals("line"))
			s = e.getAttribute("x1") + " " + e.getAttribute("y1");
		else if (tag.equals("circle"))
			s = e.getAttribute("cx") + " " + e.getAttribute("cy");
		else if (tag.equals("polygon") || tag.equals("polyline"))
			s = e.getAttribute("points");
		else if (tag.equals("path"))
			s = e.getAttribute("d");
		else
			return null;
		Matcher m = NUMBER.matcher(s);
		double[] ret = new double[2];
		for (int i = 0; i < 2; i++) {
			// With fewer than two numbers the element counts as no shape.
			if (!m.find())
				return null;
			ret[i] = Double.parseDouble(m.group());
		}
		return ret;
	}

	private static boolean isWhite(Element e) {
		// This matches only this exact style text; a colour written any other way is not seen as
		// white.
		return e.getAttribute("style").contains("fill: rgb(255,255,255)");
	}

	@Test
	public void drawsEachColumnsTitleAndShapesAndRendersThemToPng() throws Exception {
		Datastore db = DatapackLoaderTest.load(DatapackLoaderTest.resource(DatapackLoaderTest.ALL_TYPES));
		Settings settings = new Settings(db);
		db.setAutomaticGenSettings(settings, new AutoGenOptions());
		SVGDocument doc = new ColumnImageGenerator(db.rootColumn, settings, db.patMan).drawColumnImage(db.rootColumn);

		StringBuilder texts = new StringBuilder();
		NodeList nl = doc.getElementsByTagName("text");
		for (int i = 0; i < nl.getLength(); i++)
			texts.append(' ').append(nl.item(i).getTextContent().trim());
		for (String title : new String[] {"All Types", "Ma", "Stages", "Fossil Group", "Events", "Ranges", "Seq",
				"Trend", "Lith", "Facies Label", "Magnetics", "Chron Label", "Polarity", "Isotopes", "Sketch", "Section X",
				// labels of the data
				"Pleistocene", "Zone 1", "Ash bed", "Taxon C", "MFS 1", "Rise", "Member 1", "C1r", "Sands"})
			assertTrue(title, texts.toString().contains(" " + title));
		// a column without its title, and one that is off
		assertFalse(texts.toString().contains("Zones A"));
		assertFalse(texts.toString().contains("Empty"));
		assertNotNull(doc.getElementById("sandstone"));
		assertNotNull(doc.getElementById("claystone"));

		// each column drawn lays a white background over its data area, then its shapes on it
		List<Element> shapes = new ArrayList<Element>();
		List<Element> backgrounds = new ArrayList<Element>();
		// Only white rects of the tallest height count as column backgrounds. Shorter white rects
		// are not taken as data areas.
		double dataHeight = 0;
		nl = doc.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element)nl.item(i);
			if (position(e) == null || e.getAttribute("style").contains("opacity: 0.5; fill: red")
					|| ((Element)e.getParentNode()).getTagName().equals("clipPath"))
				continue; // no shape, a popup's hover shape, or a clip
			shapes.add(e);
			if (e.getTagName().equals("rect") && isWhite(e))
				dataHeight = Math.max(dataHeight, Double.parseDouble(e.getAttribute("height")));
		}
		for (Element e : shapes)
			if (e.getTagName().equals("rect") && isWhite(e) && Double.parseDouble(e.getAttribute("height")) == dataHeight)
				backgrounds.add(e);
		// Ma, Stages, Zones A, Events, Ranges, Seq, Trend, the four of Lith and Magnetics, Facies,
		// Polarity, Isotopes, Sketch, Section X
		assertEquals(16, backgrounds.size());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		RasterSave.write(doc, png, new RasterSave.RasterSaveOptions());
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		// Converts SVG units to PNG pixels. For example, a width of 800 and an image of 1600 px
		// give a scale of 2.
		double scale = img.getWidth() / Double.parseDouble(doc.getRootElement().getAttribute("width"));

		for (Element bg : backgrounds) {
			double x = Double.parseDouble(bg.getAttribute("x")), w = Double.parseDouble(bg.getAttribute("width"));
			double top = Double.parseDouble(bg.getAttribute("y"));
			int n = 0;
			for (Element e : shapes) {
				double[] p = position(e);
				// p is never null here, because shapes holds only elements with a position. A
				// shape counts when its first point lies inside the background.
				if (e != bg && !isWhite(e) && p[0] >= x && p[0] <= x + w && p[1] >= top && p[1] <= top + dataHeight)
					n++;
			}
			assertTrue("no shapes at x " + x, n > 0);
			// The header band runs from one border width below the top of the chart to one border
			// width above the data area.
			assertTrue("blank header at x " + x, inked(img, x * scale, w * scale, Settings.BORDER_WIDTH * scale,
					(top - 2 * Settings.BORDER_WIDTH) * scale));
			assertTrue("blank data at x " + x, inked(img, x * scale, w * scale, top * scale, dataHeight * scale));
		}
	}

	/** Options set by the user in the settings and the columns' panels; the chart is still drawn **/
	@Test(timeout = 10000)
	public void drawsWithEventBackgroundsCommaWindowAndNegativeScaleStep() throws Exception {
		Datastore db = DatapackLoaderTest.load(DatapackLoaderTest.resource(DatapackLoaderTest.ALL_TYPES));
		Settings settings = new Settings(db);
		db.setAutomaticGenSettings(settings, new AutoGenOptions());
		// the unit has no Stage column to lay behind Events and Ranges
		settings.enEventColBG = true;
		ChronColumn polarity = (ChronColumn)db.getColumnByName("Polarity");
		ChronColumn.PCOptionsPanel chronOptions = (ChronColumn.PCOptionsPanel)polarity.getOptionsPanel();
		// its first field is Window Size, typed with a decimal comma
		DataEditorTest.find(chronOptions, JTextField.class, null).setText("2,5");
		chronOptions.bFrequency.setSelected(true);
		PointColumn isotopes = (PointColumn)db.getColumnByName("Isotopes");
		isotopes.drawScale = true;
		isotopes.scaleStep = -1;

		SVGDocument doc = new ColumnImageGenerator(db.rootColumn, settings, db.patMan).drawColumnImage(db.rootColumn);

		assertNotNull(doc);
		// Checking frequency adds a column named after the window and step sizes.
		assertNotNull(db.getColumnByName("Number of points per window Window 2.5 Myr, Step Size 1.0 Myr"));
	}

	/** The Time tab's greying: only the columns with no data in the interval, none with the option off **/
	@Test
	public void greysOutOnlyTheColumnsWithNoDataInTheInterval() throws Exception {
		Datastore db = DatapackLoaderTest.load(DatapackLoaderTest.resource(DatapackLoaderTest.ALL_TYPES));
		DataColumn chart = db.rootColumn.getFirstChildCol();
		// Polarity and the Magnetics series end at 0.99; Facies (to 9), its siblings and the Lith series have data
		chart.grayOutIfEmpty(1, 10, true);
		assertEquals("[Magnetics, Polarity]", greyed(chart).toString());
		chart.grayOutIfEmpty(1, 10, false);
		assertEquals("[]", greyed(chart).toString());
	}

	private static List<String> greyed(DataColumn group) {
		List<String> names = new ArrayList<String>();
		for (Iterator<DataColumn> iter = ((MetaColumn)group).getSubColumns(); iter.hasNext(); ) {
			DataColumn c = iter.next();
			if (c.grayedOut)
				names.add(c.name);
		}
		return names;
	}

	/** Whether the image has a pixel that is not white inside the area (less a pixel of border) **/
	private static boolean inked(BufferedImage img, double x, double w, double y, double h) {
		// Skips one pixel at each edge. For example, x = 10.7 and w = 5 give i from 11 to 13. The
		// mask drops alpha, so only the colour is compared.
		for (int i = (int)x + 1; i < (int)(x + w) - 1; i++)
			for (int j = (int)y + 1; j < (int)(y + h) - 1; j++)
				if ((img.getRGB(i, j) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}
}
