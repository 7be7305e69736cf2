/*
 * Exercises the pattern manager on the shared static state of TSCreator: before each test a fresh
 * Datastore and Settings are installed, a facies datapack is loaded and only then are the SVG
 * file's patterns read in. The first test checks that the generated pattern sheet lists the added
 * patterns and that a drawn column image both refers to and defines them. The second writes that
 * sheet to disk and reads it into a separate PatternManager to check the names survive the round
 * trip.
 */
package gui;

import static org.junit.Assert.assertTrue;

import datastore.Datastore;
import datastore.PatternManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.svg.SVGDocument;

/**
 * File > Add Patterns reads the patterns of an SVG file (src/test/resources/patterns/added.svg:
 * "Red_Dots", "Coal_x28_Bright_x29_" and one pattern without an id); the Pattern Viewer lists them
 * and a facies column that names them is filled with them.
 */
public class AddPatternsTest {
	/**
	 * JUnit gives each test its own empty folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SVG = "src/test/resources/patterns/added.svg";

	@Before
	public void addPatterns() throws Exception {
		// A new Datastore per test keeps patterns added by one test out of the next, since both
		// tests go through these static fields.
		TSCreator.db = new Datastore();
		TSCreator.settings = TSCreator.settings1 = new Settings(TSCreator.db);
		TSCreator.loadDatapack("src/test/resources/patterns/facies.txt");
		TSCreator.db.patMan.readPatternsFromSVG(SVG, false);
	}

	/**
	 * Serialises a document into memory so the tests can search its markup as plain text.
	 */
	private static String svg(SVGDocument doc) throws Exception {
		StringWriter w = new StringWriter();
		ImageGenerator.write(doc, w);
		return w.toString();
	}

	@Test
	public void addedPatternsAreListedAndFillTheFaciesThatNameThem() throws Exception {
		Datastore db = TSCreator.db;
		String sheet = svg(db.patMan.generatePatternList());
		// The sheet's text labels are expected in these forms, wrapped in tag brackets, for the
		// two named patterns of the file.
		assertTrue(sheet.contains(">reddots<") && sheet.contains(">coal(bright)<"));

		// Default auto-generate options are applied to the shared settings before the chart is
		// drawn from the root column.
		db.setAutomaticGenSettings(TSCreator.settings, new AutoGenOptions());
		String chart = svg(new ColumnImageGenerator(db.rootColumn, TSCreator.settings, db.patMan).drawColumnImage(db.rootColumn));
		for (String name : new String[] {"Red Dots", "Coal(Bright)"}) {
			// Each facies name is mapped to the pattern id the chart uses; requiring both a fill
			// reference and an element with that id means a reference without a definition fails.
			String id = db.patMan.getSVGPatName(name);
			assertTrue(id, chart.contains("fill: url(#" + id + ")"));
			assertTrue(id, chart.contains("id=\"" + id + "\""));
		}
		assertTrue(chart.contains("#ff0000") && chart.contains("#123456"));
	}

	/** Save as SVG writes the sheet; adding that file back gives the same pattern names. */
	@Test
	public void savedPatternSheetAddsBackUnderTheSameNames() throws Exception {
		PatternManager patMan = TSCreator.db.patMan;
		File saved = tmp.newFile("patterns.svg");
		// The writer must be closed before the file is read back, or buffered text may not reach
		// it.
		Writer w = new OutputStreamWriter(new FileOutputStream(saved), "UTF-8");
		ImageGenerator.write(patMan.generatePatternList(), w);
		w.close();

		PatternManager again = new PatternManager();
		again.readPatternsFromSVG(saved.getPath(), false);
		List<String> names = Arrays.asList(patMan.getPatternNames());
		assertTrue(names.contains("coal(bright)"));
		// containsAll rather than equality lets the second manager hold names beyond those of the
		// saved sheet; the name list is printed if it fails.
		assertTrue(names + "", Arrays.asList(again.getPatternNames()).containsAll(names));
	}
}
