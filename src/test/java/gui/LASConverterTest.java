/*
 * Turns a small LAS well log into a datapack and checks the result. The log text is written to a
 * temporary file, then passed through LASConverter in the order its GUI uses: read the lines, take
 * the header, split the data rows, read the curve units, then write a datapack with one entry per
 * curve in each option list. The written file is loaded into a new Datastore, where each curve
 * must be a point column holding its rows, minus the null value, and the display options given to
 * the writer. writeFile needs TSCreator.settings to be set before it is called.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.PointColumn;

public class LASConverterTest {
	/**
	 * Three depth steps from 100 to 102 m, a null value of -999.25 and three curves, the first of
	 * which, DEPT, is the depth axis; GR is null at 101.
	 */
	private static final String LAS =
		"~VERSION INFORMATION\n"
		+ " VERS.                 2.0 :   CWLS LOG ASCII STANDARD -VERSION 2.0\n"
		+ " WRAP.                  NO :   ONE LINE PER DEPTH STEP\n"
		+ "~WELL INFORMATION\n"
		+ "#MNEM.UNIT      DATA       DESCRIPTION\n"
		+ " STRT.M        100.0 :  START DEPTH\n"
		+ " STOP.M        102.0 :  STOP DEPTH\n"
		+ " STEP.M          1.0 :  STEP\n"
		+ " NULL.       -999.25 :  NULL VALUE\n"
		+ " WELL.     TEST WELL :  WELL\n"
		+ "~CURVE INFORMATION\n"
		+ " DEPT.M              :  1  DEPTH\n"
		+ " GR  .GAPI           :  2  GAMMA RAY\n"
		+ " DT  .US/M           :  3  SONIC\n"
		+ "~A  DEPTH   GR    DT\n"
		+ "100.0   45.5     300.0\n"
		+ "101.0   -999.25  310.5\n"
		+ "102.0   60.0     320.0\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives writeFile one identical option per curve, here two.
	 */
	private static List<String> times(int n, String s) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < n; i++)
			ret.add(s);
		return ret;
	}

	/** age -> value of each datapoint, in age order **/
	private static List<String> points(DataColumn col) {
		// getData returns a raw iterator, so each item is cast; each entry reads like
		// "100.0:45.5".
		List<String> ret = new ArrayList<String>();
		Iterator iter = col.getData();
		while (iter.hasNext()) {
			Datapoint dp = (Datapoint)iter.next();
			ret.add(dp.baseAge + ":" + dp.value);
		}
		return ret;
	}

	@Test
	public void lasFileBecomesDatapackOfPointColumns() throws Exception {
		File las = tmp.newFile("well.las");
		// ISO-8859-1 writes each character of the text as one byte.
		Files.write(las.toPath(), LAS.getBytes(StandardCharsets.ISO_8859_1));
		File out = tmp.newFile("ConvertedLAS.txt");

		// the same calls LASConverterGUI makes
		LASConverter lasConverter = new LASConverter();
		List<String> content = lasConverter.readfile(las.getAbsolutePath());
		List<String> header = lasConverter.getHeader(content);
		List<List<String>> fileList = lasConverter.fileProcessing(content, header);
		List<String> units = lasConverter.getUnits(content);
		// The first unit is the depth axis, so GR and DT make two data columns.
		assertEquals(2, lasConverter.getColumnCount(units));
		// Per curve maxima as whole numbers: GR's 45.5 and 60.0 give 60 with the null value not
		// counted, DT's top reading gives 320.
		assertEquals(Arrays.asList(Integer.valueOf(60), Integer.valueOf(320)), lasConverter.getMaxPoint(fileList));
		double top = lasConverter.getTop(header);
		double base = lasConverter.getBase(header);
		assertEquals(100.0, top, 0);
		assertEquals(102.0, base, 0);
		// With top 100 and base 102 the scale comes out positive.
		assertTrue(lasConverter.getScale(top, base) > 0);
		// The depth unit "M" of DEPT comes back lowercased as the chart's age unit.
		String ageUnit = lasConverter.getAgeUnit(units.get(0));
		assertEquals("m", ageUnit);

		// The curve titles are every unit after the depth one.
		List<String> titles = units.subList(1, units.size());
		// A bare Settings on its own Datastore is enough for writeFile to store its scale in.
		TSCreator.settings = new Settings(new Datastore()); // writeFile leaves the scale there
		// Each list is read in the order of titles; "0/0/255" is the one option later seen as the
		// fill colour, the maxima list as the window maximum and "notsmoothed" as smoothing off.
		lasConverter.writeFile(fileList, out.getAbsolutePath(), units, ageUnit, titles, times(2, "400"),
				times(2, "255/255/255"), times(2, "rect"), times(2, "line"), times(2, "0/0/255"),
				times(2, "0"), Arrays.asList("60", "320"), times(2, "notsmoothed"),
				top, base, lasConverter.getScale(top, base), "well.las");

		Datastore db = new Datastore();
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = out.getAbsolutePath();
		fileInfo.workingDir = out.getParent();
		// The working directory is normalised before load resolves the file through it.
		fileInfo.ensureTrailingSlashes();
		db.load(fileInfo);

		// Each column is named after its curve mnemonic followed by its unit in parentheses.
		DataColumn gr = db.getColumnByName("GR (GAPI)");
		DataColumn dt = db.getColumnByName("DT (US/M)");
		assertNotNull(gr);
		assertNotNull(dt);
		assertTrue(gr instanceof PointColumn);
		assertTrue(dt instanceof PointColumn);
		// the NULL value of GR at 101 is left out
		assertEquals(Arrays.asList("100.0:45.5", "102.0:60.0"), points(gr));
		// DT has no null, so all three depths come through.
		assertEquals(Arrays.asList("100.0:300.0", "101.0:310.5", "102.0:320.0"), points(dt));

		PointColumn pc = (PointColumn)dt;
		// These three checks tie the written options back to what writeFile was given.
		assertEquals(new Color(0, 0, 255), pc.fillColor);
		assertEquals(320.0, pc.maxWindow, 0);
		assertFalse(pc.drawSmooth);
	}
}
