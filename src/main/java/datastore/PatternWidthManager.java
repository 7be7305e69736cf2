/*
 * Stores pattern widths under names lowercased with spaces and underscores removed, and gives back
 * the shared default width for any name never set.
 */
package datastore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import path.ResPath;

public class PatternWidthManager {

	public final static String PATTERN_WIDTH_FILE = 
		ResPath.getPath("settings_xml.pattern_widths");

	public static double defaultWidth = 100.0;

	Map widthMap = Collections.synchronizedMap(new HashMap());

	public PatternWidthManager(){ 
		
	}

	public void setWidth(String name, double width){ 
		// getWidth strips names the same way, so "Dot Pattern" and "dot_pattern" both become
		// "dotpattern" and share one entry.
		name = name.replace(" ","").replace("_","").toLowerCase();
		widthMap.put(name, new Double(width));
	}

	public double getWidth(String name){ 
		name = name.replace(" ","").replace("_","").toLowerCase();
		Double d = (Double)widthMap.get(name);
		if(d == null){ return defaultWidth; }
		return d.doubleValue();
	}

	public double getDefaultWidth(){ return defaultWidth; }
}
