package gui;

import datastore.Unit;

import gui.settings.SelectedTimes;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a LAS 2.0 (Log ASCII Standard) well log and writes it as a datapack of point columns, one
 * per curve, with the depth (index) curve as the age axis.
 *
 * A LAS file is made of sections that start with a line "~X..." (V version, W well, C curves,
 * P parameters, O other, A data); "#" starts a comment line. Lines of the V, W and C sections read
 * "MNEM.UNIT  data : description".
 */
public class LASConverter {

	/** Height of the whole log in cm that getScale aims at **/
	public static final double DEFAULT_HEIGHT_CM = 25.0;

	/**
	 * Nothing to set up; every method works only on its arguments or on the settings it writes to.
	 */
	public LASConverter() {
	}

	/**
	 * @return the lines of the file
	 * @throws UncheckedIOException if the file cannot be read
	 */
	public List<String> readfile(String path) {
		try {
			// LAS files are ASCII; ISO-8859-1 reads any byte
			return Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the LAS file " + path, e);
		}
	}

	/**
	 * @return the lines of the given section (letter after "~"), without blank and comment lines
	 */
	protected List<String> getSection(List<String> content, char section) {
		List<String> ret = new ArrayList<String>();
		// Lines before the first "~" line belong to no section, because callers ask for letters
		// and never for 0.
		char cur = 0;
		for (String line : content) {
			String s = line.trim();
			if (s.startsWith("~")) {
				// A bare "~" line ends the current section, so the lines after it belong to no
				// section until the next "~" line. The letter is upper-cased, so "~a" and "~A" are
				// the same section.
				cur = (s.length() > 1) ? Character.toUpperCase(s.charAt(1)) : 0;
				continue;
			}
			if (cur == section && s.length() > 0 && !s.startsWith("#"))
				ret.add(s);
		}
		return ret;
	}

	/** The mnemonic of a "MNEM.UNIT data : description" line **/
	protected static String mnemonic(String line) {
		int dot = line.indexOf('.');
		// A line without a dot is all mnemonic, so "DEPT" gives "DEPT".
		return (dot < 0) ? line.trim() : line.substring(0, dot).trim();
	}

	/** The unit of a "MNEM.UNIT data : description" line: from the dot to a space or colon **/
	protected static String unit(String line) {
		int dot = line.indexOf('.');
		if (dot < 0)
			return "";
		int end = dot + 1;
		// The unit stops at the first blank or colon. "DEPT.M  0.5 : depth" gives "M", and "STRT.
		// 100 :" gives "" because a space follows the dot.
		while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != ':')
			end++;
		return line.substring(dot + 1, end);
	}

	/** The data of a "MNEM.UNIT data : description" line: from the unit to the last colon **/
	protected static String data(String line) {
		int start = line.indexOf('.');
		if (start < 0)
			return "";
		// This skips the dot and the unit. In "STRT.M  1670.0 : START", start is 6 and the last
		// colon is at 15, so the data is "1670.0".
		start += 1 + unit(line).length();
		// The last colon is used so that colons inside the data stay in it. With no colon after
		// the unit, the data runs to the end of the line.
		int colon = line.lastIndexOf(':');
		if (colon < start)
			colon = line.length();
		return line.substring(start, colon).trim();
	}

	/** The data of the line with the given mnemonic, or null **/
	protected static String headerValue(List<String> lines, String mnem) {
		for (String line : lines)
			if (mnemonic(line).equalsIgnoreCase(mnem))
				return data(line);
		return null;
	}

	/** The number in s, or NaN **/
	protected static double number(String s) {
		if (s == null)
			return Double.NaN;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * @return the lines of the ~W (well) section: STRT, STOP, STEP, NULL...
	 */
	public List<String> getHeader(List<String> content) {
		return getSection(content, 'W');
	}

	/**
	 * @return the curves of the ~C section as "MNEM (UNIT)", or "MNEM" when there is no unit;
	 * element 0 is the depth (index) curve
	 */
	public List<String> getUnits(List<String> content) {
		List<String> ret = new ArrayList<String>();
		for (String line : getSection(content, 'C')) {
			String unit = unit(line);
			ret.add(mnemonic(line) + ((unit.length() > 0) ? " (" + unit + ")" : ""));
		}
		return ret;
	}

	/**
	 * @return the number of data curves, without the depth curve
	 */
	public int getColumnCount(List<String> units) {
		// An empty ~C section gives -1.
		return units.size() - 1;
	}

	/**
	 * The ~A data column by column: element 0 is the depth curve, then one list per data curve.
	 * The NULL value of the header gives null entries. With "WRAP. YES" in ~V a depth step may
	 * go on over several lines; otherwise each line is one depth step.
	 */
	public List<List<String>> fileProcessing(List<String> content, List<String> header) {
		int n = getUnits(content).size();
		// A missing or non-numeric NULL gives NaN, which no value equals. Then only tokens that
		// are not numbers become null.
		double nullValue = number(headerValue(header, "NULL"));
		boolean wrap = "YES".equalsIgnoreCase(headerValue(getSection(content, 'V'), "WRAP"));

		List<String[]> steps = new ArrayList<String[]>();
		List<String> pending = new ArrayList<String>();
		for (String line : getSection(content, 'A')) {
			// getSection has trimmed the line, so this split gives no empty first token.
			String[] tokens = line.split("\\s+");
			if (!wrap) {
				// Without wrap, a line keeps its own token count. Extra tokens are dropped below,
				// and missing ones become null.
				steps.add(tokens);
				continue;
			}
			for (String t : tokens)
				pending.add(t);
			// The n > 0 test stops an endless loop of empty steps when ~C has no curves. Tokens
			// left over at the end, an unfinished step, are dropped.
			while (n > 0 && pending.size() >= n) {
				steps.add(pending.subList(0, n).toArray(new String[n]));
				// Clearing the subList view removes those tokens from pending itself.
				pending.subList(0, n).clear();
			}
		}
		// With wrap and no ~C curves no step was formed, so n stays 0 and the result is empty.
		if (n == 0 && steps.size() > 0)
			n = steps.get(0).length;

		List<List<String>> fileList = new ArrayList<List<String>>();
		for (int i = 0; i < n; i++)
			fileList.add(new ArrayList<String>());
		for (String[] step : steps) {
			for (int i = 0; i < n; i++) {
				double v = (i < step.length) ? number(step[i]) : Double.NaN;
				// The token text is kept, not the parsed number. With NULL -999.25, "-999.2500"
				// parses equal and becomes null.
				fileList.get(i).add((Double.isNaN(v) || v == nullValue) ? null : step[i]);
			}
		}
		return fileList;
	}

	/**
	 * @return the largest value of each data curve (the depth curve is left out), rounded up;
	 * 0 for a curve without values
	 */
	public List<Integer> getMaxPoint(List<List<String>> fileList) {
		List<Integer> ret = new ArrayList<Integer>();
		for (int i = 1; i < fileList.size(); i++) {
			double max = Double.NEGATIVE_INFINITY;
			for (String s : fileList.get(i))
				if (s != null)
					max = Math.max(max, number(s));
			// Values are rounded up, so 12.3 gives 13 and -0.5 gives 0. A curve that is all null
			// also gives 0.
			ret.add(Integer.valueOf((max == Double.NEGATIVE_INFINITY) ? 0 : (int)Math.ceil(max)));
		}
		return ret;
	}

	/** The smaller of STRT and STOP (the log may run upwards), or NaN **/
	public double getTop(List<String> header) {
		// Math.min returns NaN if either argument is NaN, so a missing STRT or STOP makes this
		// NaN.
		return Math.min(number(headerValue(header, "STRT")), number(headerValue(header, "STOP")));
	}

	/** The larger of STRT and STOP, or NaN **/
	public double getBase(List<String> header) {
		return Math.max(number(headerValue(header, "STRT")), number(headerValue(header, "STOP")));
	}

	/**
	 * @return a vertical scale (cm per depth unit) that draws the log about DEFAULT_HEIGHT_CM
	 * high, or 1 when top and base give no interval
	 */
	public double getScale(double top, double base) {
		// For top 1000 and base 1500 this gives 25 / 500 = 0.05 cm per depth unit. NaN fails the
		// test and gives 1.
		if (base > top)
			return DEFAULT_HEIGHT_CM / (base - top);
		return 1.0;
	}

	/**
	 * @param depthCurve the depth curve as getUnits gives it, e.g. "DEPT (M)"
	 * @return its unit in lower case, "ft" for feet; "m" when it has none
	 */
	public String getAgeUnit(String depthCurve) {
		int open = depthCurve.indexOf('(');
		int close = depthCurve.lastIndexOf(')');
		// "DEPT" and "DEPT ()" have no unit, so they give "m".
		if (open < 0 || close <= open + 1)
			return "m";
		String unit = depthCurve.substring(open + 1, close).trim().toLowerCase();
		// "F" gives "ft" and "M" gives "m". Any other unit passes through lower-cased.
		if (unit.equals("f") || unit.equals("feet"))
			return "ft";
		return unit;
	}

	/**
	 * Writes the datapack: the header, then one point column per data curve, as
	 * DataColumn.writeHeader and PointColumn.writePointHeader/write write them. Rows with a NULL
	 * value, and rows whose depth is outside top..base, are left out.
	 *
	 * @param fileList the data of fileProcessing (depth curve first)
	 * @param units the curves of getUnits, still with the depth curve at index 0
	 * @param titles one entry per data curve, as are widths, colors (column background),
	 * pointTypes, lines, fills, lows, highs (the value window) and smoothed
	 * @param scale the vertical scale of the unit: a datapack has no line for it, so it waits in the
	 * settings, with top and base, for the Time tab to show the unit
	 */
	public void writeFile(List<List<String>> fileList, String outPath, List<String> units, String ageUnit,
			List<String> titles, List<String> widths, List<String> colors, List<String> pointTypes,
			List<String> lines, List<String> fills, List<String> lows, List<String> highs,
			List<String> smoothed, double top, double base, double scale, String title) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath), StandardCharsets.UTF_8));
		try {
			// the byte-order mark makes the loader read UTF-8 on every platform
			w.write('\uFEFF');
			w.write("format version:\t1.2\r\n");
			w.write("age units:\t" + ageUnit + "\r\n");
			if (title != null && title.trim().length() > 0)
				w.write("chart title:\t" + title.trim() + "\r\n");
			w.write("\r\n");

			List<String> depths = fileList.get(0);
			for (int i = 0; i < titles.size(); i++) {
				String color = colors.get(i).trim();
				String line = lines.get(i).trim();
				String fill = fills.get(i).trim();
				// Width, low and high must parse as numbers; otherwise NumberFormatException
				// leaves the file as far as written. They are written through Double.toString, so
				// "2" becomes "2.0".
				w.write(titles.get(i).trim() + "\tpoint\t" + Double.toString(Double.parseDouble(widths.get(i))) + "\t"
						+ ((color.length() > 0) ? color : "nocolor") + "\t\ton\t\r\n");
				w.write(pointTypes.get(i) + "\t" + ((line.length() > 0) ? line : "noline") + "\t"
						+ ((fill.length() > 0) ? fill : "nofill") + "\t"
						+ Double.toString(Double.parseDouble(lows.get(i))) + "\t"
						+ Double.toString(Double.parseDouble(highs.get(i))) + "\t" + smoothed.get(i) + "\t\r\n");

				List<String> values = fileList.get(i + 1);
				// The loop stops at the shorter of the depth and value lists.
				for (int j = 0; j < depths.size() && j < values.size(); j++) {
					if (depths.get(j) == null || values.get(j) == null)
						continue;
					double depth = Double.parseDouble(depths.get(j));
					// A NaN top or base fails both tests, so no row is left out for depth.
					if (depth < top || depth > base)
						continue;
					w.write("\t" + Double.toString(depth) + "\t"
							+ Double.toString(Double.parseDouble(values.get(j))) + "\t\t\r\n");
				}
				// A blank line ends each column's block.
				w.write("\r\n");
			}
		} finally {
			w.close();
		}
		// The times are stored only once the file is written and closed; a write failure throws
		// before this point.
		SelectedTimes st = new SelectedTimes();
		st.topAge = top;
		st.baseAge = base;
		st.vertScale = scale;
		// The key is the lower-case unit name. takeLoadedTimes gives this entry out once.
		TSCreator.settings.loadedTimes.put(Settings.unitKey(new Unit(ageUnit)), st);
	}
}
