/*
 * Checks that a settings file saved with File > Save Settings restores the chart and column
 * settings. Before the test a fresh Datastore and Settings are placed in TSCreator's static fields
 * and the sample datapack is loaded. The test saves, changes columns, the Ma interval and chart
 * options, loads the file, and compares. It then checks the one-time hand-off of the loaded
 * interval to a Time tab panel, and that a second load still finds the same columns.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datastore.Coloring;
import datastore.DataColumn;
import datastore.Datastore;
import datastore.PointColumn;
import datastore.Unit;
import gui.settings.SelectedTimes;
import gui.settings.TimesPanel;

/** File > Save Settings / Load Settings: chart and column settings come back from a .tsc file. */
public class SettingsFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Datastore db;
	private Settings s;
	private Unit ma;

	@Before
	public void loadDatapack() throws Exception {
		db = TSCreator.db = new Datastore();
		s = TSCreator.settings = TSCreator.settings1 = new Settings(db);
		TSCreator.loadDatapack("src/test/resources/sample-datapack.txt");
		// The unit of the Ma root is kept so lookups use the datapack's own Unit object.
		ma = db.rootColumn.getChildRoot(new Unit("Ma")).unit;
	}

	private static SelectedTimes times(double top, double base, double scale) {
		SelectedTimes st = new SelectedTimes();
		st.topAge = top;
		st.baseAge = base;
		st.vertScale = scale;
		return st;
	}

	@Test
	public void loadRestoresWhatWasSaved() throws Exception {
		DataColumn stages = db.getColumnByName(ma, "Stages");
		DataColumn group = db.getColumnByName(ma, "Fossil Group");
		PointColumn iso = (PointColumn)db.getColumnByName(ma, "Isotopes");
		// Ma interval 1 to 4 at vertical scale 2, the values the load must bring back.
		s.setSelectedTimes(ma, times(1, 4, 2));
		s.enChartLegend = true;
		s.variableColoring = Coloring.UNESCO;
		File f = tmp.newFile("chart.tsc");
		// Everything changed after this call is expected to be undone by loadSettings.
		s.saveSettings(f);

		stages.setSelected(false);
		stages.setWidth(50);
		group.setSelected(true);
		iso.drawPoints = false;		// drawPoints and lineColor were written but not read back
		iso.lineColor = Color.RED;
		iso.drawLine = false;
		s.setSelectedTimes(ma, times(0, 10, 1));
		s.enChartLegend = false;
		s.variableColoring = Coloring.USGS;
		s.loadSettings(f);

		assertTrue(stages.isSelected());
		// 120 is the width Stages had when the file was saved, before it was set to 50.
		assertEquals(120, stages.getMyWidth(), 0);
		assertFalse(group.isSelected());
		assertTrue(iso.drawPoints);
		assertEquals(Color.BLACK, iso.lineColor);
		assertTrue(iso.drawLine);
		// unitsPerMY is the vertical scale times UNITS_PER_VERT_SCALE, so a saved scale of 2 gives
		// twice that constant.
		Settings drawn = s.getReadOnlySettings(ma);
		assertEquals(1, drawn.topAge, 0);
		assertEquals(4, drawn.baseAge, 0);
		assertEquals(2 * Settings.UNITS_PER_VERT_SCALE, drawn.unitsPerMY, 0);
		assertTrue(drawn.enChartLegend);
		assertSame(Coloring.UNESCO, drawn.variableColoring);

		// the Time tab shows the loaded interval once
		TimesPanel tp = new TimesPanel(null, ma);
		tp.populate(db, ma);
		// The interval taken from the load is written into the panel, which is then read back as
		// it would be from the Time tab.
		TSCreator.showTimes(tp, s.takeLoadedTimes(ma));
		SelectedTimes shown = new SelectedTimes(tp, false);
		// The panel's error text is the failure message when the read-back values are not valid.
		assertTrue(shown.error, shown.isValid);
		assertEquals(1, shown.topAge, 0);
		assertEquals(4, shown.baseAge, 0);
		assertEquals(2, shown.vertScale, 0);
		// takeLoadedTimes hands the loaded interval over once and returns null after that.
		assertEquals(null, s.takeLoadedTimes(ma));

		// a second load still finds the columns that the first one read
		stages.setWidth(50);
		// Reloading after the width change must set Stages back to 120 again.
		s.loadSettings(f);
		assertEquals(120, stages.getMyWidth(), 0);
	}
}
