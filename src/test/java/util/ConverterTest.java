package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.Datapack;
import model.EventColumn;
import model.EventData;
import model.TransectColumn;
import model.TransectLine;
import model.TransectPolygonData;

/**
 * What the converter's Start button runs for two picked datapacks and one database:
 * tabDelimtedToDatabase for each; the stored rows are read back through the model Factories.
 */
public class ConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File pack(String name) throws Exception {
		return new File(ConverterTest.class.getResource("/converter/" + name).toURI());
	}

	@Test
	public void convertsEachPickedDatapackIntoOneDatabase() throws Exception {
		// the log and the progress bar of the converter's window, which cannot be built headless
		Converter.logArea = new JTextArea();
		// Converter writes to these static fields, so they are set before any conversion.
		Converter.progressBar = new JProgressBar();
		File db = new File(tmp.getRoot(), "run.sqlite");
		Converter conv = new Converter();
		// Both packs go into the same database file.
		conv.tabDelimtedToDatabase(pack("pack.txt"), db);
		conv.tabDelimtedToDatabase(pack("second.txt"), db);
		assertTrue(Converter.logArea.getText().contains("Finished second.txt"));

		// Both datapacks report the same database alias, so one database holds them.
		String alias = Datapack.Factory.getByName("pack.txt").get(0).getIdentifier().getDatabase();
		assertEquals(alias, Datapack.Factory.getByName("second.txt").get(0).getIdentifier().getDatabase());

		// each event keeps its label and line style; the column's first row begins at 0
		List<EventData> events = EventColumn.Factory.getByTitle("Events").get(0).getDataByAge(-1e9, 1e9);
		assertEquals(3, events.size());
		String[] labels = { "Ash bed", "Taxon A", "Tuff" };
		int[] styles = { 2, 1, 3 };
		// Each event begins where the one before it ended.
		double begin = 0;
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], events.get(i).getLabel());
			assertEquals(styles[i], events.get(i).getLineStyle());
			assertEquals(begin, events.get(i).getBeginAge(), 0);
			begin = events.get(i).getEndAge();
		}

		// the transect's polygons with their lines
		List<TransectPolygonData> polys = TransectColumn.Factory.getByTitle("Section").get(0).getPolygonByAge(-1e9, 1e9);
		assertEquals(2, polys.size());
		for (TransectPolygonData p : polys)
			for (TransectLine l : p.getLines())
				assertNotNull(l.getType());
	}
}
