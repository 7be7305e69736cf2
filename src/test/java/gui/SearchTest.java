/*
 * Loads two datapacks into one fresh Datastore held in TSCreator's static fields, one in Ma and
 * one in metres, so that a search runs across both units. TSCreator.search returns a map from a
 * kind of hit ("Columns", "Blocks", "Facies") to its Searchpoints, each carrying its age bounds,
 * its hierarchy, its comments and its unit. The second test ticks the check boxes of hits and
 * reads back the selected interval of each unit from the shared settings, then draws the chart
 * with them.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import datastore.DataColumn;
import datastore.Datastore;
import datastore.Unit;
import datastore.searchresults.Searchpoint;
import gui.settings.SelectedTimes;

/** The search: hits of every unit with their hierarchy, and checked hits that set the interval. */
public class SearchTest {
	private static final String DIR = "src/test/resources/search/";

	@Before
	public void load() throws Exception {
		TSCreator.db = new Datastore();
		TSCreator.settings = new Settings(TSCreator.db);
		TSCreator.loadDatapack("src/test/resources/sample-datapack.txt");
		TSCreator.loadDatapack(DIR + "depth-pack.txt");
	}

	/**
	 * The last element of a hit's hierarchy is its own label; failing with an AssertionError names
	 * the label that was looked for.
	 */
	private static Searchpoint hit(ArrayList<Searchpoint> group, String label) {
		for (Searchpoint sp : group)
			if (sp.vectorHier.lastElement().equals(label))
				return sp;
		throw new AssertionError(label + " not found");
	}

	/**
	 * Looks the unit's root up with a new Unit built from its name; callers use the unit of the
	 * returned column for the settings' lookups.
	 */
	private static DataColumn unitRoot(String unit) {
		return TSCreator.db.rootColumn.getChildRoot(new Unit(unit));
	}

	@Test
	public void findsColumnsAndBlocksOfEveryUnitWithTheirHierarchy() {
		// "ZONE" in capitals is expected to match "Zones A" and "Zone 2", so the match ignores
		// case.
		Map<String, ArrayList<Searchpoint>> hits = TSCreator.search(TSCreator.db, "ZONE");
		assertEquals(1, hits.get("Columns").size());
		Searchpoint col = hits.get("Columns").get(0);
		assertEquals("Zones A", col.vectorHier.get(0));
		assertEquals(1.0, col.lboundAge, 0);
		assertEquals(7.5, col.uboundAge, 0);

		// the top boundary starts a block but is none
		ArrayList<Searchpoint> blocks = hits.get("Blocks");
		assertEquals(3, blocks.size());
		Searchpoint zone2 = hit(blocks, "Zone 2");
		assertEquals("Zones A", zone2.vectorHier.get(0));
		// The hierarchy is HTML, each level joined by a line break tag and indented.
		assertTrue(zone2.Hierarchy.contains("Chart Title<br>  Fossil Group<br>  Zones A<br>  Zone 2"));
		assertEquals(3.0, zone2.lboundAge, 0);
		assertEquals(7.5, zone2.uboundAge, 0);
		assertTrue(zone2.Comments.contains("Below Zone 1. "));
		assertTrue(zone2.Comments.contains("http://example.org/z2"));
		assertEquals(new Unit("m").toString(), hit(blocks, "Zone Bed").unit.toString());
		// A search for "top" finding no block confirms the top boundary is never reported as one.
		assertTrue(TSCreator.search(TSCreator.db, "top").get("Blocks").isEmpty());
	}

	@Test
	public void checkedHitsSetTheirUnitsIntervalAndSelectTheirColumns() throws Exception {
		Map<String, ArrayList<Searchpoint>> hits = TSCreator.search(TSCreator.db, "o");
		Searchpoint zone2 = hit(hits.get("Blocks"), "Zone 2");
		Searchpoint clays = hit(hits.get("Facies"), "Lower clays");
		// Zone Bed is taken from a separate search for "bed".
		Searchpoint bed = hit(TSCreator.search(TSCreator.db, "bed").get("Blocks"), "Zone Bed");
		// the first block of a column has no block above it to name
		assertEquals("<html><p>Comments: Youngest stage</html></p>", hit(hits.get("Blocks"), "Holocene").Comments);
		DataColumn group = TSCreator.db.getColumnByName(new Unit("Ma"), "Fossil Group");
		assertFalse(group.isSelected());

		zone2.getChecktoChart().setSelected(true);
		bed.getChecktoChart().setSelected(true);
		clays.getChecktoChart().setSelected(true);
		// Ma's interval spans the union of the two checked Ma hits: top 3 from Zone 2 and base 9
		// from Lower clays.
		SelectedTimes ma = TSCreator.settings.getSelectedTimes(unitRoot("Ma").unit);
		assertEquals(3.0, ma.topAge, 0);
		assertEquals(9.0, ma.baseAge, 0);
		// The depth unit's interval is set from Zone Bed alone, apart from Ma's.
		SelectedTimes m = TSCreator.settings.getSelectedTimes(unitRoot("m").unit);
		assertEquals(0.0, m.topAge, 0);
		assertEquals(12.0, m.baseAge, 0);
		assertTrue(group.isSelected());

		clays.getChecktoChart().setSelected(false);
		// Unticking Lower clays sets Ma's base back to 7.5, the base of Zone 2, the only checked
		// Ma hit left.
		assertEquals(7.5, TSCreator.settings.getSelectedTimes(unitRoot("Ma").unit).baseAge, 0);
		StringWriter svg = new StringWriter();
		// Zone 2 is drawn because checking it selected its Fossil Group column.
		ImageGenerator.write(TSCreator.drawChart(TSCreator.settings), svg);
		assertTrue(svg.toString().contains("Zone 2"));
	}
}
