package gui;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fonts of one column, in numbered slots. A slot that is not set here comes from the parent
 * manager (the enclosing column's), and at the top of the chain from the built-in defaults.
 *
 * Slots: 0 column header, 1 age label, 2 uncertainty label, 3 zone (block) label, 4 sequence
 * label, 5 event label, 6 popup text, 7 ruler label, 8 point scale label, 9 range label,
 * 10 ruler minor label, 11 legend title, 12 legend column name, 13 legend text.
 */
public class FontManager {
	/**
	 * The number of slots. FONT_NAMES, DEFAULT_FONTS and every fonts array have one entry per
	 * slot, so a new slot needs an entry in all of them.
	 */
	public static final int NUM_FONTS = 14;

	/** Names shown in the font options, by slot. */
	public static final String[] FONT_NAMES = {
		"Column Header", "Age Label", "Uncertainty Label", "Zone Column Label",
		"Sequence Column Label", "Event Column Label", "Popup Text", "Ruler Label",
		"Point Column Scale Label", "Range Column Label", "Ruler Minor Label",
		"Legend Title", "Legend Column Name", "Legend Text" };

	protected static final TSCFont[] DEFAULT_FONTS = {
		new TSCFont("Arial", Font.PLAIN, 14, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 7, Color.BLACK),
		new TSCFont("Arial", Font.ITALIC, 6, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 12, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 10, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 10, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 12, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 10, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 8, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 10, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 8, Color.BLACK),
		new TSCFont("Arial", Font.BOLD, 14, Color.BLACK),
		new TSCFont("Arial", Font.BOLD, 11, Color.BLACK),
		new TSCFont("Arial", Font.PLAIN, 10, Color.BLACK) };

	/**
	 * The slots that each column class draws with, by simple class name. A class without an entry
	 * uses its superclass's entry.
	 */
	protected static final Map<String, int[]> RELEVANT_FONTS = new HashMap<String, int[]>();
	static {
		RELEVANT_FONTS.put("DataColumn", new int[] {0});
		RELEVANT_FONTS.put("MetaColumn", new int[] {0, 11, 12, 13});
		RELEVANT_FONTS.put("ZoneColumn", new int[] {0, 1, 2, 3});
		RELEVANT_FONTS.put("PointColumn", new int[] {0, 8});
		RELEVANT_FONTS.put("ChronColumn", new int[] {0, 1});
		RELEVANT_FONTS.put("FaciesColumn", new int[] {0, 1});
		RELEVANT_FONTS.put("RulerColumn", new int[] {0, 7, 10});
		RELEVANT_FONTS.put("AgeAgeColumn", new int[] {0, 7, 10});
		RELEVANT_FONTS.put("FreehandColumn", new int[] {0});
		RELEVANT_FONTS.put("TransectColumn", new int[] {0});
		RELEVANT_FONTS.put("EventColumn", new int[] {0, 1, 5});
		RELEVANT_FONTS.put("RangeColumn", new int[] {0, 1, 9});
		RELEVANT_FONTS.put("SequenceColumn", new int[] {0, 1, 4});
	}

	/** The fonts set on this manager; null means the slot is inherited. */
	protected TSCFont[] fonts = new TSCFont[NUM_FONTS];
	protected FontManager parent = null;

	public FontManager() {
	}

	/**
	 * The font of a slot: this manager's own, else the parent's, else the default. The object is
	 * shared, not a copy.
	 */
	public TSCFont getFont(int slot) {
		// An out-of-range slot reads slot 0, the column header font.
		if (slot < 0 || slot >= NUM_FONTS) slot = 0;
		FontManager fm = this;
		// Walks up the chain; the depth limit guards against a parent cycle.
		for (int depth = 0; fm != null && depth < 1000; depth++) {
			if (fm.fonts[slot] != null) return fm.fonts[slot];
			fm = fm.parent;
		}
		// Reached when no manager in the chain sets the slot, or after 1000 steps up the chain.
		return DEFAULT_FONTS[slot];
	}

	/** Sets this manager's own font for a slot; null makes the slot inherited again. */
	public void setFont(int slot, TSCFont font) {
		// An out-of-range slot is ignored, so a bad function number from readSettings changes
		// nothing.
		if (slot < 0 || slot >= NUM_FONTS) return;
		fonts[slot] = font;
	}

	/** True when the slot is set on this manager rather than inherited. */
	public boolean isSet(int slot) {
		return slot >= 0 && slot < NUM_FONTS && fonts[slot] != null;
	}

	public void setParent(FontManager parent) {
		// A manager cannot be its own parent; longer cycles are caught only by getFont's depth
		// limit.
		if (parent == this) return;
		this.parent = parent;
	}

	public FontManager getParent() {
		return parent;
	}

	/** Drops every font set here, so all slots are inherited. */
	public void resetFonts() {
		fonts = new TSCFont[NUM_FONTS];
	}

	/**
	 * Reads the children of a fonts element: each <font function="slot"> holds the SVG style
	 * of that slot's font.
	 */
	public void readSettings(Element fontsElement) {
		NodeList nl = fontsElement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			// The tag name is matched in any case; text nodes and other elements are skipped.
			if (node.getNodeName().compareToIgnoreCase("font") != 0) continue;
			Element e = (Element)node;
			int slot;
			try {
				slot = Integer.parseInt(e.getAttribute("function").trim());
			} catch (NumberFormatException ex) {
				// A missing attribute reads as "" and, like any non-number, skips the element.
				continue;
			}
			String style = Settings.getNodeTextContent(e).trim();
			// An empty style clears the slot, so it is inherited again.
			if (style.length() == 0)
				setFont(slot, null);
			else
				setFont(slot, new TSCFont(style));
		}
	}

	/** Writes the fonts set on this manager (not the inherited ones) into a fonts element. */
	public void writeSettings(Element fontsElement, Document doc) {
		for (int i = 0; i < NUM_FONTS; i++) {
			if (fonts[i] == null) continue;
			Element e = doc.createElement("font");
			e.setAttribute("function", "" + i);
			e.appendChild(doc.createTextNode(fonts[i].getSVGStyle()));
			fontsElement.appendChild(e);
		}
	}

	/** The slots a column class draws with. */
	public static int[] getRelevantFonts(Class columnClass) {
		// Walks up the class chain, so a subclass of EventColumn without its own entry draws with
		// {0, 1, 5}.
		for (Class c = columnClass; c != null; c = c.getSuperclass()) {
			int[] ret = RELEVANT_FONTS.get(c.getSimpleName());
			// Cloned, so a caller can change the result without changing the table.
			if (ret != null) return ret.clone();
		}
		// A class with no entry anywhere in its chain gets only the header slot.
		return new int[] {0};
	}

	/** The slots in a or b, each once, in ascending order. */
	public static int[] uniqueArrayUnion(int[] a, int[] b) {
		// Marking slots in a table drops duplicates and out-of-range values. For example, {5, 1,
		// 5} and {1, 20} give {1, 5}.
		boolean[] in = new boolean[NUM_FONTS];
		for (int i = 0; i < a.length; i++) if (a[i] >= 0 && a[i] < NUM_FONTS) in[a[i]] = true;
		for (int i = 0; i < b.length; i++) if (b[i] >= 0 && b[i] < NUM_FONTS) in[b[i]] = true;
		return toArray(in);
	}

	/** The slots in a but not in b, each once, in ascending order. */
	public static int[] uniqueArraySubtract(int[] a, int[] b) {
		boolean[] in = new boolean[NUM_FONTS];
		for (int i = 0; i < a.length; i++) if (a[i] >= 0 && a[i] < NUM_FONTS) in[a[i]] = true;
		// For example, {0, 1, 5} minus {1} gives {0, 5}.
		for (int i = 0; i < b.length; i++) if (b[i] >= 0 && b[i] < NUM_FONTS) in[b[i]] = false;
		return toArray(in);
	}

	/**
	 * The indexes of the true entries in ascending order; the first pass counts them to size the
	 * array.
	 */
	protected static int[] toArray(boolean[] in) {
		int n = 0;
		for (int i = 0; i < in.length; i++) if (in[i]) n++;
		int[] ret = new int[n];
		n = 0;
		for (int i = 0; i < in.length; i++) if (in[i]) ret[n++] = i;
		return ret;
	}
}
