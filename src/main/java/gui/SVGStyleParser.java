package gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** A set of static methods that help parse and use inline SVG style="" elements. */
public class SVGStyleParser {

	/** Given a string in SVG-style style attribute syntax like "key1: value1; key2 : value2",
	 * returns a Map mapping String key to String value. */
	public static Map parseSVGStyle(String svgStyle) {
		Map ret = new HashMap();
		if (svgStyle==null) return ret;
		// Entries with no colon, or with nothing after it, are skipped; only the text between the
		// first and second colon is used as the value. Later duplicate keys replace earlier ones.
		StringTokenizer st = new StringTokenizer(svgStyle,";");
		while (st.hasMoreTokens()) {
			try {
				String key, value, style = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(style, ":");
				key = st2.nextToken().trim();
				value = st2.nextToken().trim();
				ret.put(key,value);
			} catch (NoSuchElementException e) {
			}
		}
		return ret;
	}

	/** Given a map mapping keys to something, it returns a string in SVG style="..."
	 * format, in which every key turns into key: value. */
	public static String getStyleString(Map style) {
		String ret = "";
		if (style==null) return ret;
		Iterator iter = style.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			// Values are assumed to be non-null.
			String value = style.get(key).toString();
			// A single space goes before the first entry only. For example, {fill: red} gives "
			// fill: red;".
			if (ret.length()==0) ret += " ";
			ret += key + ": " + value + ";";
		}
		return ret;
	}

	/** Returns a style element in SVG style="...." format that declares key has value. */
	public static String getStyleString(String key, String value) {
		return key + ": " + value + ";";
	}

	/** Given a Map style which maps Objects to Strings, returns the value for a 
	 * certain key, or a default value if the key is missing.*/
	public static String getString(Map style, Object key, String dflt) {
		Object oVal = style.get(key);
		if (oVal==null) return dflt;
		else return oVal.toString();
	}

	/** Given a Map style which maps Objects to Strings, returns the value for a 
	 * certain key, or a default value if it is missing or cannot be parsed.*/
	public static double getDouble(Map style, Object key, double dflt) {
		Object oVal = style.get(key);
		if (oVal==null) return dflt;
		String value = oVal.toString();
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Given a Map style which maps Objects to Strings, returns the value for a 
	 * certain key, or a default value if it is missing or cannot be parsed.*/
	public static double getInt(Map style, Object key, int dflt) {
		Object oVal = style.get(key);
		if (oVal==null) return dflt;
		String value = oVal.toString();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
