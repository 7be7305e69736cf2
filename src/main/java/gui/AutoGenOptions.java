/*
 * Turns generator command-line arguments into output settings: per-unit vertical scale, top and
 * base ages held in a map keyed by unit name, and one set of raster size fields. Call
 * parseCommandLineArgument once per argument and then finishUp, which applies the all-units autovs
 * flag to whatever units the arguments created. getRasterSaveOptions then turns the size fields
 * into pixel dimensions for a rendered document.
 */
package gui;

import datastore.Unit;

import gui.settings.SelectedTimes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.svg.SVGDocument;

import util.Util;

/**
 * Global Options for a group of selected images that control the output.
 *
 * Information for a unit is stored with the name of the unit.
 */
public class AutoGenOptions {
	/** Selected times for each unit, keyed by unit name. */
	public Map<String, SelectedTimes> times = new HashMap<String, SelectedTimes>();
	/** Use auto vs instead of times.vertScale */
	public boolean autoVSForAll = false;

	/**
	 * A value of -1 means unset; only a positive width, height or dpi is used.
	 */
	public int width = -1;
	public int height = -1;
	public double zoom = 100.;
	/** Cannot have width & height & zoom */
	public double dpi = -1;

	/**
	 * Only one size rule applies, tried in the order width, height, dpi, zoom, and the other
	 * dimension is derived from the document's aspect ratio.
	 */
	public RasterSave.RasterSaveOptions getRasterSaveOptions(SVGDocument doc) {
		RasterSave.RasterSaveOptions rso = new RasterSave.RasterSaveOptions();
		ImageSizeDialog.ImageInfo imageInfo = new ImageSizeDialog.ImageInfo(doc);
		if (width > 0) {
			rso.width = width;
			// Example: width 800 with aspect 2 gives height ceil(800 / 2) = 400.
			rso.height = (int)Math.ceil(width / imageInfo.aspect);
		} else if (height > 0) {
			rso.height = height;
			rso.width = (int)Math.ceil(imageInfo.aspect * height);
		} else if (dpi > 0) {
			// unitWidth and unitHeight are read after convertTo(2) and then multiplied by dpi,
			// rounding up.
			imageInfo.convertTo(2);
			rso.width = (int)Math.ceil((double)imageInfo.unitWidth * dpi);
			rso.height = (int)Math.ceil((double)imageInfo.unitHeight * dpi);
		} else {
			// Fallback when no other size is set. Example: zoom 150 and svgWidth 200 give ceil(1.5
			// * 200) = 300 pixels.
			rso.width = (int)Math.ceil(zoom / 100. * imageInfo.svgWidth);
			rso.height = (int)Math.ceil(zoom / 100. * imageInfo.svgHeight);
		}

		return rso;
	}

	/**
	 * Returns null for a unit that no argument mentioned, unlike the String overload.
	 */
	public SelectedTimes getSTForUnit(Unit u) {
		return times.get(u.toString());
	}
	/**
	 * Creates and stores an empty entry on first use, so callers can assign its fields directly.
	 */
	protected SelectedTimes getSTForUnit(String u) {
		SelectedTimes st = times.get(u);
		if (st == null) {
			st = new SelectedTimes();
			times.put(u, st);
		}
		return st;
	}

	/**
	 * Convenience class for parsing something like xxx:1.99
	 */
	protected static class UnitArg {
		public String u;
		public double arg;
	}
	/**
	 * @param arg A string of the format A:B or B
	 * @param dflt Value to use if no number given.
	 */
	protected static UnitArg parseUnitArgument(String arg, double dflt) {
		UnitArg ret = new UnitArg();
		ret.u = "";
		ret.arg = -1;
		String value = arg.trim();
		// Only a colon after the first character splits off a unit. Example: "Ma:3" gives unit
		// "Ma" and value "3", while "2.5" gives unit "" and value "2.5".
		int colon = arg.indexOf(":");
		if (colon > 0) {
			ret.u = arg.substring(0,colon);
			value = arg.substring(colon + 1).trim();
		}
		// An empty value leaves arg at -1; dflt only reaches Util.parseDouble.
		if (value.length() > 0)
			ret.arg = Util.parseDouble(value, dflt);
		return ret;
	}
	/**
	 * @return true if this was a command-line argument, so you can skip other commands.
	 */
	public boolean parseCommandLineArgument(String arg) {
		if (arg.startsWith("vs=")) {
			// Everything after the first '=' is parsed as unit:value. Example: "vs=Ma:0.5" sets
			// vertScale 0.5 for unit "Ma".
			UnitArg ua = parseUnitArgument(arg.substring(arg.indexOf('=')+1), 1.);
			SelectedTimes st = getSTForUnit(ua.u);
			st.vertScale = ua.arg;
			System.out.println("Using vertical scale "+st.vertScale+ "for "+ua.u);
			return true;
		}
		// Matched by suffix, so both "autovs" and "Ma:autovs" land here.
		if (arg.endsWith("autovs")) {
			if (arg.equals("autovs")) {
				autoVSForAll = true;
				System.out.println("Using automatic vertical scale for the entire chart. ");
			} else {
				String u = "";
				int colon = arg.indexOf(":");
				if (colon > 0) {
					u = arg.substring(0,colon);
				}
				SelectedTimes st = getSTForUnit(u);
				// A vertScale of -1 marks automatic scaling for this unit.
				st.vertScale = -1;
				System.out.println("Using automatic vertical scale for "+u);
			}
			return true;
		}

		if (arg.startsWith("top=")) {
			UnitArg ua = parseUnitArgument(arg.substring(arg.indexOf('=')+1), 1.);
			SelectedTimes st = getSTForUnit(ua.u);
			st.topAge = ua.arg;
			System.out.println("Using top="+st.topAge+" for "+ua.u);
			return true;
		}
		if (arg.startsWith("base=")) {
			UnitArg ua = parseUnitArgument(arg.substring(arg.indexOf('=')+1), 1.);
			SelectedTimes st = getSTForUnit(ua.u);
			st.baseAge = ua.arg;
			System.out.println("Using base="+st.baseAge+" for "+ua.u);
			return true;
		}
		if (arg.startsWith("width=")) {
			// The current width is the fallback for an unparsable number, and the cast truncates
			// any fraction.
			width = (int)Util.parseDouble(arg.substring(arg.indexOf('=')+1), width);
			System.out.println("Using width="+width);
			return true;
		}
		if (arg.startsWith("height=")) {
			height = (int)Util.parseDouble(arg.substring(arg.indexOf('=')+1), height);
			System.out.println("Using height="+height);
			return true;
		}
		if (arg.startsWith("zoom=")) {
			zoom = Util.parseDouble(arg.substring(arg.indexOf('=')+1), zoom);
			// Only negative zoom is reset to 100; zero is kept.
			if (zoom < 0.) {
				System.out.print("Zoom just be a positive number. ");
				zoom = 100.;
			}
			System.out.println("Using zoom="+zoom+"%");
			return true;
		}
		if (arg.startsWith("dpi=")) {
			dpi = Util.parseDouble(arg.substring(arg.indexOf('=')+1), dpi);
			System.out.println("Using dpi="+dpi);
			return true;
		}
		return false;
	}

	/**
	 * Do final things with the output, once all arguments are parsed.
	 */
	public void finishUp() {
		// Runs after all arguments are parsed, so units added by arguments after "autovs" are
		// covered too; units never mentioned get no entry.
		if (autoVSForAll) {
			for (Iterator<Map.Entry<String, SelectedTimes>> uiter = times.entrySet().iterator(); uiter.hasNext(); ) {
				Map.Entry<String, SelectedTimes> entry = uiter.next();
				entry.getValue().vertScale = -1;
			}
		}
	}

	/**
	 * @return A list of command-line options for displaying something like help.
	 */
	public static String getSupportedCommandLineArgumentOptions() {
		String ret = "";
		// Help text only; keep it in step with the prefixes matched in parseCommandLineArgument.
		ret += "        vs=unit:x        - Vertical scale, units (like My) per cm on final diagram. Default 1. Same as option in Settings, controls how expanded or contracted the diagram is. A small value (<1) is useful for sparse datasets.\r\n";
		ret += "        unit:autovs      - Automatically find a vertical scale based on the input data and interval. Default is off. If unit is omitted then autovs is applied to all units.\r\n";
		ret += "        top=unit:xxx     - Top of interval to draw. Default for top and base is to draw everything in the datafile.\r\n";
		ret += "        base=unit:xxx    - Base of interval to draw. Default for top and base is to draw everything in the datafile.\r\n";
		ret += "The unit in the previous options refers to the unit of the data. For example, -oo top=Ma:3 means to set the top of the Ma chart to 3. If your unit name has spaces, remember that you can wrap the argument in quotes: -oo \"top=m Section3:50\"\r\n";
		ret += "        \r\n";
		ret += "        The following options control the size of generated raster (PNG or JPEG) images. Specify only one, because one option implies the others.\r\n";
		ret += "        width=xxx   - Width of generated PNG or JPEG.\r\n";
		ret += "        height=xxx  - Height of generated PNG or JPEG.\r\n";
		ret += "        zoom=xxx    - Zoom percentage, compared to \"1:1\" button in TSC. Default is 100.\r\n";
		ret += "        dpi=xxx     - Dots-per-inch resolution of the generated image.\r\n";
		return ret;
	}
}
