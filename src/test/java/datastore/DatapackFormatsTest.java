package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.stream.JsonWriter;

import datastore.loader.ParseException;
import gui.TSCreator;

/** Opening the other datapack formats through TSCreator.loadDatapack, and writing JSON and encrypted datapacks. */
public class DatapackFormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String DIR = "src/test/resources/formats/";

	@Before
	public void newStore() {
		// TSCreator.db is static and the loaders fill it, so each test starts from a fresh, empty
		// store.
		TSCreator.db = new Datastore();
	}

	/** Every unit: columns with their kind, name, selection, popup, width and unit, and their data. */
	private static String describe(MetaColumn mc, String indent) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<DataColumn> it = mc.getSubColumns(); it.hasNext(); ) {
			DataColumn c = it.next();
			// A RootColumn is also a MetaColumn but, being a unit, keeps its unit in the line;
			// only plain groups print none.
			boolean group = c instanceof MetaColumn && !(c instanceof RootColumn);
			sb.append(indent + c.getClass().getSimpleName() + " " + c.getName() + " " + c.selected + " " + c.popup
				+ " " + c.myWidth + " " + (group ? "" : c.unit) + "\n");
			if (c instanceof MetaColumn)
				sb.append(describe((MetaColumn)c, indent + "  "));
			else
				for (Iterator it2 = c.getData(); it2.hasNext(); ) {
					Datapoint d = (Datapoint)it2.next();
					sb.append(indent + "  " + d.label + " " + d.baseAge + " " + d.value + " " + d.lineType + " " + d.popup + "\n");
				}
		}
		return sb.toString();
	}

	private static RootColumn firstRoot() {
		return (RootColumn)TSCreator.db.rootColumn.getSubColumns().next();
	}

	private static String describe() {
		return describe(TSCreator.db.rootColumn, "");
	}

	@Test
	public void jsonWrittenFromALoadedDatapackOpensToTheSameColumnsAndData() throws Exception {
		// two units, the second negated and titled; a block without colour; point values; a blank
		// column, added as the editor adds one
		TSCreator.loadDatapack(DIR + "pack.txt");
		firstRoot().addColumn(new DataColumn(firstRoot().getNewColumnName("Blank")));
		String loaded = describe();
		assertTrue(loaded, loaded.contains("RootColumn Well 1 true null 100.0 -m"));
		assertTrue(loaded, loaded.contains("  2.0 -3.4 "));

		File json = tmp.newFile("pack.json");
		JsonWriter w = new JsonWriter(new OutputStreamWriter(new FileOutputStream(json), "UTF-8"));
		TSCreator.db.writeToJson(w);
		// Closing flushes the buffered writer; without it the file may be read back before it is
		// complete.
		w.close();

		// A fresh store, so the comparison below sees only what came back from the JSON.
		TSCreator.db = new Datastore();
		TSCreator.loadDatapack(json.getPath());
		assertEquals(loaded, describe());
		// the Columns tree shows each column once: the unit's own ruler gave way to the saved one
		assertEquals(firstRoot().getSubColumnCount(), ((TreeNode)TSCreator.db.getViewTreeModel().getRoot()).getChildAt(0).getChildCount());
	}

	@Test
	public void encryptedDatapackOpensWithItsPasswordOnly() throws Exception {
		TSCreator.loadDatapack(DIR + "pack.txt");
		String firstUnit = describe(firstRoot(), "");
		StringWriter text = new StringWriter();
		// The plain text, kept for the version-bound datapack made further down.
		TSCreator.db.write(text);
		File enc = tmp.newFile("pack.txt");
		TSCreator.writeEncryptedDatapack(enc, "secret", "Ask the author");

		TSCreator.db = new Datastore();
		TSCreator.loadDatapack(enc.getPath(), "secret");
		assertEquals(firstUnit, describe(firstRoot(), ""));
		// Columns loaded from an encrypted datapack are not editable.
		assertFalse(firstRoot().getColumnByName("Stages").isEditable());

		TSCreator.db = new Datastore();
		Exception e = assertThrows(Exception.class, () -> TSCreator.loadDatapack(enc.getPath(), "guess"));
		// A wrong password fails with a message instead of loading whatever it decrypts to.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong password"));
		// headless, nobody can be asked for the password
		assertThrows(Exception.class, () -> TSCreator.loadDatapack(enc.getPath()));

		// bound to this build: the key also hashes the program's class files
		DatafileCrypto.HeaderInfo header = new DatafileCrypto.HeaderInfo();
		header.versionSpecific = true;
		File bound = tmp.newFile("bound.txt");
		OutputStream out = new FileOutputStream(bound);
		// encrypt returns null here; the same empty password opens the file below.
		assertEquals(null, DatafileCrypto.encrypt(out, new ByteArrayInputStream(text.toString().getBytes("UTF-8")), "", header));
		out.close();
		TSCreator.db = new Datastore();
		// Loaded by the same build that wrote it, so the class files hashed into the key match.
		TSCreator.loadDatapack(bound.getPath(), "");
		assertEquals(firstUnit, describe(firstRoot(), ""));
	}

	@Test
	public void rascSetImportsAsAUnitWithAnEventColumnAtTheDepths() throws Exception {
		// fossil 2 lies at the level of fossil 1; the dictionary is read by number, not by line
		TSCreator.loadDatapack(DIR + "well.DAT");
		// Each fossil becomes an EVENT of value 1 at its depth, in depth order; the column names
		// carry the section name.
		String expected = "RootColumn m Section A false null 100.0 m Section A\n"
			+ "  RulerColumn m true null 100.0 m Section A\n"
			+ "  EventColumn Fossils - Section A true null 100.0 m Section A\n"
			+ "    Globigerina alpha 10.0 EVENT 1 null\n"
			+ "    Globorotalia beta 10.0 EVENT 1 null\n"
			+ "    Orbulina gamma 25.0 EVENT 1 null\n"
			+ "    Globoconella delta 30.0 EVENT 1 null\n";
		assertEquals(expected, describe());

		// the same set with fossils 1234 and 567 on a blank-separated line, which 4-character
		// fields would also read, as 1234, -56 and 7
		File dir = tmp.newFolder();
		Files.copy(Paths.get(DIR + "well.DEP"), dir.toPath().resolve("core.DEP"));
		Files.copy(Paths.get(DIR + "well.INP"), dir.toPath().resolve("core.INP"));
		// The numbers here differ from the line numbers, so only a lookup by number yields the
		// same four events.
		Files.write(dir.toPath().resolve("core.DIC"), ("Globigerina alpha 1234\r\nGloborotalia beta 567\r\n"
			+ "Orbulina gamma 3\r\nGloboconella delta 7\r\nLAST\r\n").getBytes("UTF-8"));
		Files.write(dir.toPath().resolve("core.DAT"), "Section A\r\n1234 -567\r\n   3   7 999\r\nLAST\r\n".getBytes("UTF-8"));
		TSCreator.db = new Datastore();
		TSCreator.loadDatapack(new File(dir, "core.DAT").getPath());
		assertEquals(expected, describe());
	}

	@Test
	public void newickTreeImportsAsARangePerTaxon() throws Exception {
		TSCreator.loadDatapack(DIR + "tree.nwk");
		// Each taxon gets a TOP row at 0.0 and one more row below it; the ruler follows the range
		// column.
		assertEquals("RootColumn Chart Title true null 100.0 Ma\n"
			+ "  RangeColumn Tree true null 100.0 Ma\n"
			+ "    Taxon A 0.0 TOP 1 null\n"
			+ "    Taxon B 0.0 TOP 1 null\n"
			+ "    Taxon C 0.0 TOP 1 null\n"
			+ "    Taxon A 1.0 null 1 null\n"
			+ "    Taxon B 1.0 null 1 null\n"
			+ "    Taxon C 3.0 null 1 null\n"
			+ "  RulerColumn Ma true null 100.0 Ma\n", describe());

		// a Nexus file (its #NEXUS line first) names the column after its tree and its taxa through its table
		TSCreator.db = new Datastore();
		TSCreator.loadDatapack(DIR + "tree.nex");
		assertTrue(describe(), describe().contains("RangeColumn t1 true null 100.0 Ma\n    Taxon A 0.0 TOP"));

		// a converted tree the loader cannot read is reported, not dropped
		assertThrows(ParseException.class, () -> TSCreator.db.loadNexusOrNewick(new DataColumn.FileInfo(), "\tstray row\r\n"));
	}
}
