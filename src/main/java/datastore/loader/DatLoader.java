package datastore.loader;

import datastore.rasc.SecData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Reads a RASC .DAT file: for each section a title line (the section name), then the fossil
 * numbers of the section from top to bottom in 4-character fields (or separated by blanks). A
 * negative number lies at the same level as the number before it; 999 or -999 ends the section,
 * and a line reading LAST ends the file. The depths come later from the .DEP file.
 */
public class DatLoader implements DatLoaderConstants {
	private LineNumberReader reader;

	/**
	 * The reader uses the platform's default character set.
	 */
	public DatLoader(InputStream in) {
		reader = new LineNumberReader(new InputStreamReader(in));
	}

	public void parseDat(SecData sec) throws ParseException {
		// The SecData constructor leaves one empty section that would become an empty unit.
		sec.clear();
		SecData.SectionRow row = null;
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String trimmed = line.trim();
				if (trimmed.length() == 0)
					continue;
				if (trimmed.compareToIgnoreCase("LAST") == 0)
					break;
				// A line whose first token is not an integer opens a new section named by the
				// whole trimmed line, even in the middle of a section.
				if (!isInteger(trimmed.split("\\s+")[0])) {
					row = sec.createNewWell(false);
					row.setName(trimmed);
					continue;
				}
				int[] numbers = parseNumbers(line);
				if (numbers == null)
					throw new ParseException("line " + reader.getLineNumber() + ": fossil numbers expected: " + trimmed);
				for (int i = 0; i < numbers.length; i++) {
					int n = numbers[i];
					// 999 or -999 ends the section and drops the rest of its line. Numbers after
					// it with no title line start an unnamed section.
					if (Math.abs(n) == 999) {
						row = null;
						break;
					}
					// A blank fixed field reads as 0, so 0 is never taken as a fossil number.
					if (n == 0)
						continue;
					if (row == null)
						row = sec.createNewWell(false);
					// The depth stays 0 until the .DEP file is read.
					row.datData.addWellData(n < 0, Math.abs(n), 0f);
				}
			}
		} catch (IOException e) {
			throw new ParseException("line " + reader.getLineNumber() + ": " + e.getMessage());
		}
	}

	/** Fixed 4-character fields, else blank-separated numbers; null if neither reads. */
	private static int[] parseNumbers(String line) {
		String body = line.replaceAll("\\s+$", "");
		// Rounded up: a 10-character body gives fields 0-3, 4-7 and 8-9.
		int count = (body.length() + 3) / 4;
		int[] ret = new int[count];
		boolean fixed = true;
		for (int i = 0; i < count && fixed; i++) {
			String field = body.substring(i * 4, Math.min(body.length(), (i + 1) * 4)).trim();
			int start = i * 4;
			// Digits on both sides of a field edge mean a number spans it, as in " 1234567". That
			// switches to blank-separated reading, unless the field before is four non-blanks.
			if (start > 0 && Character.isDigit(body.charAt(start)) && Character.isDigit(body.charAt(start - 1))
					&& !body.substring(start - 4, start).matches("\\S{4}"))
				fixed = false;
			else if (field.length() == 0)
				ret[i] = 0;
			else if (isInteger(field))
				ret[i] = Integer.parseInt(field);
			else
				fixed = false;
		}
		if (fixed)
			return ret;
		String[] fields = line.trim().split("\\s+");
		ret = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			if (!isInteger(fields[i]))
				return null;
			ret[i] = Integer.parseInt(fields[i]);
		}
		return ret;
	}

	private static boolean isInteger(String s) {
		// At most nine digits, so parseInt cannot overflow.
		return s.matches("[-+]?\\d{1,9}");
	}
}
