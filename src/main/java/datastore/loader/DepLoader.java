package datastore.loader;

import datastore.rasc.LoaderRASC;
import datastore.rasc.SecData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

/**
 * Reads a RASC .DEP file: for each section a title line, then one depth per level of the
 * section's .DAT data, in 6-character fields, or in 7-character fields each followed by a comma
 * when the file has decimal depths. The section is found by its title, else by its place in the
 * file. LoaderRASC.parseDepLine reads each line of depths.
 */
public class DepLoader implements DepLoaderConstants {
	private LineNumberReader reader;

	public DepLoader(InputStream in) {
		reader = new LineNumberReader(new InputStreamReader(in));
	}

	public void parseDep(SecData sec) throws ParseException {
		// All lines are read first because the kind of field depends on every line of the file.
		Vector lines = new Vector();
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line);
		} catch (IOException e) {
			throw new ParseException("line " + reader.getLineNumber() + ": " + e.getMessage());
		}

		// One kind of field for the whole file: decimal when a line of numbers holds a point or comma.
		boolean decimalFile = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			if (line.trim().length() > 0 && line.matches("[\\d\\s.,+-]+") && (line.indexOf('.') >= 0 || line.indexOf(',') >= 0))
				decimalFile = true;
		}

		SecData.SectionRow row = null;
		int sections = 0;
		int index = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			if (line.trim().length() == 0)
				continue;
			// With no current section, every nonblank line is a title, including the lines after a
			// finished section.
			if (row != null) {
				int next = LoaderRASC.parseDepLine(line, decimalFile, index, row.datData);
				if (next == LoaderRASC.FINISHED_LINE)
					row = null;
				// A line that parseDepLine calls a title falls through and starts the next
				// section. Any other result is the index of the next level.
				if (next != LoaderRASC.TITLE_LINE) {
					index = next;
					continue;
				}
			}
			// a title line
			String title = line.trim();
			row = sec.getRow(title, false);
			// A title not found by name takes the section at its place. The n-th title takes row
			// n, and titles matched by name count too.
			if (row == null && sections < sec.getRowCount())
				row = (SecData.SectionRow)sec.getRow(sections);
			if (row == null)
				throw new ParseException("line " + (i + 1) + ": no section in the DAT file for \"" + title + "\"");
			sections++;
			index = 0;
		}
	}
}
