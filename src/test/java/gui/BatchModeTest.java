package gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Batch mode: the program's main loads a datapack and writes the chart with no window. */
public class BatchModeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PACK = "src/test/resources/sample-datapack.txt";

	@After
	public void leaveBatchMode() {
		// These are static, so they are reset here to keep a later test in the same JVM from
		// running in batch mode.
		TSCreator.autoGenOptions = null;
		TSCreator.autoSaveFile = null;
	}

	private String runBatch(String name, String... options) throws Exception {
		File out = new File(tmp.getRoot(), name);
		// The argument layout is "-alreadySpawned", the options, the pack, "-o", then the output
		// path. Two "-oo" pairs give 4 options, so 8 arguments.
		String[] args = new String[options.length + 4];
		args[0] = "-alreadySpawned";
		System.arraycopy(options, 0, args, 1, options.length);
		args[options.length + 1] = PACK;
		args[options.length + 2] = "-o";
		args[options.length + 3] = out.getPath();
		TSCreator.main(args);
		assertTrue(out.length() > 0);
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void writesSvgWithEachSelectedColumnTitle() throws Exception {
		String svg = runBatch("chart.svg");
		for (String title : new String[] {"Stages", "Facies", "Polarity", "Isotopes", "Sketch", "Section X", "Holocene", "Miocene"})
			assertTrue(title, svg.contains(title));
		// the group that is off is not drawn
		assertFalse(svg.contains("Zone 2"));
	}

	@Test
	public void chartOptionsDrawOnlyThatInterval() throws Exception {
		// Each "-oo" sets one chart option, here the top and base of the Ma interval: 3 to 4 Ma.
		String svg = runBatch("part.svg", "-oo", "top=Ma:3", "-oo", "base=Ma:4");
		assertTrue(svg.contains("Pliocene"));
		assertFalse(svg.contains("Holocene"));
		assertFalse(svg.contains("Miocene"));
		// Section X's sandstone polygon spans the interval with its corners at 0 and 5 Ma
		assertTrue(svg.matches("(?s).*<path [^>]*url\\(#sandstone\\).*"));
	}
}
