package gui.datamining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.MetaColumn;
import datastore.PointColumn;
import datastore.RootColumn;
import gui.AutoGenOptions;
import gui.ImageGenerator;
import gui.Settings;
import gui.TSCreator;

/** A point column's Data Settings ▸ Average, drawn as the chart draws a unit with that unit's settings. */
public class DataMiningColumnTest {
	@Test
	public void averageColumnComesRightAfterItsPointColumnWithItsUnitsPoints() throws Exception {
		// loadDatapack fills the static TSCreator.db, so a fresh Datastore goes there first.
		TSCreator.db = new Datastore();
		TSCreator.loadDatapack("src/test/resources/datastore/all-types.txt");
		Datastore db = TSCreator.db;
		Settings settings = new Settings(db);
		db.setAutomaticGenSettings(settings, new AutoGenOptions());
		// the window's settings hold the interval of the unit set last, here another unit's
		TSCreator.settings = new Settings(db);
		// A one-point interval at 500 Ma; the unit is drawn with its own settings, so this must
		// not be used.
		TSCreator.settings.topAge = TSCreator.settings.baseAge = 500;

		RootColumn unit = (RootColumn)db.rootColumn.getSubColumns().next();
		PointColumn isotopes = (PointColumn)unit.getColumnByName("Isotopes");
		((PointColumn.PCOptionsPanel)isotopes.getOptionsPanel()).bAverage.setSelected(true);
		Settings us = settings.getReadOnlySettings(unit.unit);
		unit.drawData(new ImageGenerator(db.rootColumn, us, db.patMan), 0, 0, 1000, 300, us);

		// every column before Isotopes is drawn, so a count of drawn columns would put it one further
		MetaColumn group = (MetaColumn)isotopes.getParent();
		// Located by position among the parent's sub-columns, right after Isotopes.
		DataColumn derived = group.getColumnByIndex(group.subColumns.indexOf(isotopes) + 1);
		assertTrue(derived.getName(), derived.getName().startsWith("Average value per window"));
		// the first window starts at the first data point (0.5 Ma, 1.2), not at the second
		Datapoint first = (Datapoint)derived.getData().next();
		assertEquals(0.5, first.baseAge, 1e-9);
		assertEquals(1.2, (Double)first.value, 1e-9);
	}
}
