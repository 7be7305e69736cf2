package gui;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders and the files whose names end in one of the added
 * extensions.
 */
public class ExtensionFileFilter extends FileFilter {
	private String description = "";
	private final ArrayList<String> extensions = new ArrayList<String>();
	/**
	 * Parallel to extensions: entry i tells whether extension i ignores case.
	 */
	private final ArrayList<Boolean> ignoreCases = new ArrayList<Boolean>();

	public ExtensionFileFilter() {
	}

	/**
	 * @param ext the extension without its dot, e.g. "txt"
	 * @param ignoreCase true to accept the extension in any case, e.g. ".TXT" too
	 */
	public void addExtension(String ext, boolean ignoreCase) {
		// The dot is stored with the extension, so "txt" does not match a file named "mytxt".
		extensions.add("." + ext);
		ignoreCases.add(ignoreCase);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean accept(File f) {
		// Folders are always accepted, so the chooser can still move between them.
		if (f.isDirectory())
			return true;
		String name = f.getName();
		for (int i = 0; i < extensions.size(); i++) {
			String ext = extensions.get(i);
			// A name shorter than the extension gives a negative start and cannot end in it.
			int start = name.length() - ext.length();
			if (start >= 0 && name.regionMatches(ignoreCases.get(i), start, ext, 0, ext.length()))
				return true;
		}
		return false;
	}
}
