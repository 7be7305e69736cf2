/*
 * Tests Crossplot, which plots age-depth markers and model points between the age unit and the
 * depth unit of a Datastore. Before each test a fresh Datastore gets a "Forams" event column under
 * Ma and another under m, the latter kept as depthCol. Plotting depthCol pairs events by label and
 * type with those of the Ma column to make markers; model points added with addModel or a click
 * form a line of correlation. From that line come accumulation rates in a separate column and a
 * conversion that moves depthCol to Ma with interpolated ages. Points are also saved to a file and
 * loaded into a new Crossplot.
 */
package gui.crossplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import datastore.AccumulationRateColumn;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.Unit;
import datastore.ages.InterpolateAgeConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrossplotTest {
	static {
		// Set in a static initializer so AWT runs without a display before any test builds a
		// Crossplot.
		System.setProperty("java.awt.headless", "true");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Datastore db;
	private EventColumn depthCol;

	/**
	 * Each row is a label, an event type stored as the point's value, and the base age or depth.
	 */
	private static EventColumn events(String name, Object[][] rows) {
		EventColumn col = new EventColumn(name);
		for (Object[] r : rows) {
			Datapoint p = new Datapoint((Double)r[2]);
			p.label = (String)r[0];
			p.value = r[1];
			col.addData(p);
		}
		return col;
	}

	/** "Forams" in Ma and in m: taxon A has a FAD and a LAD, B is an event, C is only in m. */
	@Before
	public void setUp() {
		db = new Datastore();
		// The current unit chosen before each addColumn decides which unit's tree the column
		// joins.
		db.setCurrentUnits("Ma");
		db.addColumn(events("Forams", new Object[][] { { "A", "FAD", 10.0 }, { "A", "LAD", 5.0 }, { "B", "EVENT", 20.0 } }));
		db.setCurrentUnits("m");
		depthCol = events("Forams", new Object[][] { { "A", "FAD", 100.0 }, { "A", "LAD", 40.0 }, { "B", "EVENT", 210.0 },
				{ "C", "EVENT", 50.0 } });
		db.addColumn(depthCol);
	}

	/**
	 * Returns null when no point matches, so a removed marker can be checked with assertNull.
	 */
	private static Crossplot.AgeDepthPoint find(List<Crossplot.AgeDepthPoint> list, String comment, int type) {
		for (Crossplot.AgeDepthPoint p : list)
			if (p.comment.equals(comment) && p.type == type)
				return p;
		return null;
	}

	/**
	 * The first matching point's base age, or NaN when there is none.
	 */
	private static double age(DataColumn col, String label, String type) {
		Iterator iter = col.getData();
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			if (p.label.equals(label) && p.value.equals(type))
				return p.baseAge;
		}
		return Double.NaN;
	}

	@Test
	public void markersAndModelsGiveLineOfCorrelationAndRates() {
		Crossplot cp = new Crossplot(db);
		// Crossplot takes its age unit and its depth unit from the Datastore's two units.
		assertEquals("Ma", cp.ageUnit.getName());
		assertEquals("m", cp.depthUnit.getName());
		cp.plotColumns(Arrays.asList((DataColumn)depthCol));

		// markers where a label is in both units; C has no age
		cp.updateMarkersList();
		// Three markers: A's FAD (type 1) and LAD (type 2) and B's event (type 0); C has no Ma
		// point to pair with.
		assertEquals(3, cp.tempMarker.size());
		Crossplot.AgeDepthPoint fad = find(cp.age_depth_markers, "A", 1), lad = find(cp.age_depth_markers, "A", 2);
		assertEquals(10, fad.age, 1e-9);
		assertEquals(100, fad.depth, 1e-9);
		assertEquals(5, lad.age, 1e-9);
		assertEquals(40, lad.depth, 1e-9);
		assertEquals(20, find(cp.age_depth_markers, "B", 0).age, 1e-9);
		// The list is static and holds "None" followed by each plotted column name.
		assertEquals(Arrays.asList("None", "Forams"), Crossplot.MARKER_COLUMN_NAMES);

		// the FAD/LAD halves meet between the taxon's two markers
		Element f = cp.svgDoc.getElementById("fadline(" + fad.x + "," + fad.y + ")");
		Element l = cp.svgDoc.getElementById("ladline(" + lad.x + "," + lad.y + ")");
		assertEquals(f.getAttribute("x2"), l.getAttribute("x2"));
		assertEquals((fad.x + lad.x) / 2.0, Double.parseDouble(f.getAttribute("x2")), 1e-9);

		// The models are added out of age order; the expected points list them by age 0, 10, 20,
		// with each coordinate rounded.
		cp.addModel(20, 150, "", "#0000FF", 0, 0);
		cp.addModel(0, 0, "", "#0000FF", 0, 0);
		cp.addModel(10, 100, "", "#0000FF", 0, 0);

		// the line of correlation joins the models from top to bottom
		String expected = "";
		double[][] models = { { 0, 0 }, { 10, 100 }, { 20, 150 } };
		for (double[] m : models)
			expected += " " + Math.round(cp.xOfAge(m[0])) + "," + Math.round(cp.yOfDepth(m[1]));
		assertEquals(expected.trim(), cp.svgDoc.getElementById(Crossplot.LOC_ID).getAttribute("points"));

		// 100 m in 10 Myr, then 50 m in 10 Myr
		AccumulationRateColumn acc = new AccumulationRateColumn().setAccuRateCol(cp);
		assertEquals(10, acc.accuPair[0].rate, 1e-9);
		// The rate is placed at depth 50, halfway between the models at 0 and 100 m.
		assertEquals(50, acc.accuPair[0].depth, 1e-9);
		assertEquals(5, acc.accuPair[1].rate, 1e-9);
		List<String> drawn = new ArrayList<String>();
		// Only children of class accuRate count; their texts are the rates as drawn.
		for (Node n = cp.svgDoc.getElementById("accumulationRates").getFirstChild(); n != null; n = n.getNextSibling())
			if ("accuRate".equals(((Element)n).getAttribute("class")))
				drawn.add(n.getTextContent());
		assertEquals(Arrays.asList("10", "5"), drawn);

		// CrossplotSettings removes a marker by taking its element out: the list and the LAD half follow
		cp.markerGroup.removeChild(cp.svgDoc.getElementById(lad.id));
		cp.updateMarkersList();
		assertEquals(2, cp.tempMarker.size());
		assertNull(find(cp.age_depth_markers, "A", 2));
		// With A's LAD marker gone, no LAD half is drawn.
		assertEquals(0, cp.ladGroup.getChildNodes().getLength());
	}

	@Test
	public void accumulationRateKeepsItsDecimalUnderADecimalCommaLocale() {
		// The default locale is put back in finally so a failed assertion does not leave other
		// tests under a decimal comma.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			Crossplot cp = new Crossplot(db);
			cp.addModel(0, 0, "", "#0000FF", 0, 0);
			cp.addModel(10, 125, "", "#0000FF", 0, 0);
			// 125 m in 10 Myr; the rate is rounded by formatting, which here writes "12,5"
			assertEquals(12.5, new AccumulationRateColumn().setAccuRateCol(cp).accuPair[0].rate, 1e-9);
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void clickAddsModelPointAtItsAgeAndDepth() {
		Crossplot cp = new Crossplot(db);
		cp.plotColumns(Arrays.asList((DataColumn)depthCol));
		// A point inside the plot becomes a model; one just left of PLOT_X is refused, so only one
		// model is kept.
		assertTrue(cp.addModelAt(cp.xOfAge(7.5), cp.yOfDepth(120)));
		assertFalse(cp.addModelAt(Crossplot.PLOT_X - 1, cp.yOfDepth(120)));
		assertEquals(1, cp.age_depth_models.size());
		assertEquals(7.5, cp.age_depth_models.get(0).age, 1e-9);
		assertEquals(120, cp.age_depth_models.get(0).depth, 1e-9);
	}

	@Test
	public void convertingDepthColumnWithTwoWaypointsGivesInterpolatedAges() {
		Crossplot cp = new Crossplot(db);
		cp.addModel(0, 0, "", "#0000FF", 0, 0);
		cp.addModel(10, 100, "", "#0000FF", 0, 0);
		// convert returns null when it succeeds and a non-null result when it refuses, as the next
		// test shows.
		assertNull(cp.convert());

		Unit ma = db.getExistingUnitFromString("Ma");
		// The same column object is moved under Ma with "(m)" appended to its name, and no Forams
		// column is left in m.
		assertSame(depthCol, db.getColumnByName(ma, "Forams (m)"));
		assertNull(db.getColumnByName(db.getExistingUnitFromString("m"), "Forams"));
		assertTrue(depthCol.unit.equals(ma));
		// On the line through 0 Ma at 0 m and 10 Ma at 100 m, depth divides by 10: 100 gives 10,
		// 40 gives 4, 50 gives 5 and 210 gives 21.
		assertEquals(10, age(depthCol, "A", "FAD"), 1e-9);
		assertEquals(4, age(depthCol, "A", "LAD"), 1e-9);
		assertEquals(5, age(depthCol, "C", "EVENT"), 1e-9);
		assertEquals(21, age(depthCol, "B", "EVENT"), 1e-9); // beyond the last waypoint the line goes on
	}

	@Test
	public void convertRefusesModelsWhoseAgesDecreaseWithDepth() {
		Crossplot cp = new Crossplot(db);
		cp.addModel(0, 0, "", "#0000FF", 0, 0);
		cp.addModel(10, 100, "", "#0000FF", 0, 0);
		// Age 5 at 200 m after age 10 at 100 m makes age fall as depth grows.
		cp.addModel(5, 200, "", "#0000FF", 0, 0);
		assertNotNull(cp.convert());
		assertSame(depthCol, db.getColumnByName(db.getExistingUnitFromString("m"), "Forams"));
		// The refused conversion leaves C at its depth of 50.
		assertEquals(50, age(depthCol, "C", "EVENT"), 1e-9);
	}

	@Test
	public void oneWaypointShiftsByItsOffset() {
		InterpolateAgeConverter conv = new InterpolateAgeConverter();
		conv.addWayPoint(100, 10);
		// A single waypoint at 100 and 10 shifts by their difference, 90, so 150 gives 60.
		assertEquals(60, conv.convertAge(150, -1), 1e-9);
	}

	@Test
	public void savedAgeDepthFileLoadsBackTheSamePoints() throws Exception {
		Crossplot cp = new Crossplot(db);
		cp.plotColumns(Arrays.asList((DataColumn)depthCol));
		cp.addModel(0, 0, "top", "#0000FF", 0, 0);
		// This model differs from the first in comment, colour, type and column type, so each
		// field is checked on reload.
		cp.addModel(12.5, 130, "base of A", "#FF8000", 1, 1);
		File file = tmp.newFile("points.txt");
		cp.saveToFile(file.getPath());

		Crossplot back = new Crossplot(db);
		back.loadFromFile(file.getPath());
		// The units come back from the file into the new Crossplot.
		assertEquals("Ma", back.ageUnit.getName());
		assertEquals("m", back.depthUnit.getName());
		assertSamePoints(cp.age_depth_markers, back.age_depth_markers);
		assertSamePoints(cp.age_depth_models, back.age_depth_models);
		assertNotNull(back.svgDoc.getElementById(Crossplot.LOC_ID));
	}

	/**
	 * Points are compared in list order, with ages and depths required to match exactly.
	 */
	private static void assertSamePoints(List<Crossplot.AgeDepthPoint> a, List<Crossplot.AgeDepthPoint> b) {
		assertEquals(a.size(), b.size());
		for (int i = 0; i < a.size(); i++) {
			assertEquals(a.get(i).age, b.get(i).age, 0);
			assertEquals(a.get(i).depth, b.get(i).depth, 0);
			assertEquals(a.get(i).comment, b.get(i).comment);
			assertEquals(a.get(i).type, b.get(i).type);
			assertEquals(a.get(i).columnType, b.get(i).columnType);
			assertEquals(a.get(i).fill, b.get(i).fill);
		}
	}
}
