package gui;

import datastore.ChronColumn;
import datastore.DataColumn;
import datastore.PatternManager;
import datastore.RootColumn;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.script.ImportInfo;
import org.apache.batik.script.rhino.RhinoClassShutter;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

import util.HTMLPreprocessor;

/**
 * Builds a chart as a Batik SVG DOM. The columns draw themselves through its methods; each shape
 * takes an inline SVG style. Ages become y coordinates through the current settings:
 * y = (age - topAge) * unitsPerMY + starty.
 *
 * Popups: a column draws a popup as a group holding a half transparent red shape, with
 * doPopupThings giving the group its id and its popuptext attribute. addMouseOverTexts hides those
 * shapes until the mouse is over them, and the script of addBrowserScript then shows the text:
 * in a browser in a box (made by addMouseOverStaticStuff), in the Batik canvas through alert(id),
 * which its user agent turns into the popup.
 */
public class ImageGenerator {
	public static final String SVG_NS = SVGDOMImplementation.SVG_NAMESPACE_URI;
	public static final String XLINK_NS = "http://www.w3.org/1999/xlink";
	/**
	 * This is the namespace of xmlns attributes. writeElement skips every attribute in it and
	 * writes its own declarations.
	 */
	public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/** The style of the border around each unit's image. */
	public static final String BORDER_STYLE = "stroke-width: " + Settings.BORDER_WIDTH + "; stroke: black; fill: none;";
	/** Id number of the last gradient made: its id is "grad" + gradNum. */
	public static int gradNum = 0;
	/** Default colours of crossplot markers and models. */
	public static String marker_color = "#FF0000";
	public static String model_color = "#0000FF";

	/** drawString positions: centred at the bottom of the box; at its top left. */
	public static final int POS_BOTTOM = 3;
	public static final int POS_TOP_LEFT = 9;

	protected static final String POPUP_ID_PREFIX = "TSCpopup";
	protected static final String POPUP_BOX_ID = "TSCpopupBox";
	protected static final String POPUP_DIV_ID = "TSCpopupDiv";

	static {
		// Runs once, when the class loads, so the whitelist is ready before any chart's script can
		// be started.
		allowScriptDOMClasses();
	}

	/**
	 * Batik lets scripts see only the Java classes in RhinoClassShutter.WHITELIST, which is empty,
	 * and then cannot start its script interpreter at all (it imports the DOM classes first), so the
	 * popup script of the charts would not run in the canvas. This adds, once, the classes of
	 * Batik's own script import list (the DOM interfaces) and Batik's DOM implementation packages
	 * (the objects scripts get are of those classes).
	 */
	public static synchronized void allowScriptDOMClasses() {
		List<String> patterns = new Vector<String>();
		Iterator iter = ImportInfo.getImports().getClasses();
		while (iter.hasNext())
			patterns.add(Pattern.quote(iter.next().toString()));
		patterns.add("org\\.apache\\.batik\\.(anim\\.dom|dom|css\\.dom)\\..*");
		for (int i = 0; i < patterns.size(); i++) {
			// Entries already present are skipped, so repeated calls do not grow the shared list.
			if (!RhinoClassShutter.WHITELIST.contains(patterns.get(i)))
				RhinoClassShutter.WHITELIST.add(patterns.get(i));
		}
	}

	protected RootColumn rootCol;
	protected Settings settings;
	public PatternManager patMan;
	protected SVGDocument doc;

	/** For measuring text. */
	public Graphics2D g;
	/** Makes links in rich text absolute; set by the columns before they draw. */
	public LinkProcessor linkProc = null;
	/** Set by a column that has added a data-mining column: the chart should be drawn again. */
	public boolean notifyExtraColumnToIG = false;

	protected Element root;
	protected Element defs;
	/** The element new shapes go into; the bottom one is the root. */
	protected Stack<Element> parents = new Stack<Element>();
	protected int clipNum = 0;
	protected int popupNum = 0;
	/** The groups doPopupThings has given a popup. */
	protected List<Element> popupGroups = new Vector<Element>();
	protected double canvasWidth = 0, canvasHeight = 0;

	public ImageGenerator(RootColumn rootCol, Settings settings, PatternManager patMan) {
		this.rootCol = rootCol;
		this.settings = settings;
		this.patMan = patMan;
		// This 1 x 1 image only gives a Graphics2D for measuring text; nothing is drawn on it.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		g = img.createGraphics();
		// With fractional metrics, measured text widths are not rounded to whole pixels.
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		reset();
	}

	/** Starts a new, empty document (with the pattern the chron columns use). */
	public void reset() {
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
		doc = (SVGDocument)impl.createDocument(SVG_NS, "svg", null);
		root = doc.getDocumentElement();
		root.setAttributeNS(XMLNS_NS, "xmlns:xlink", XLINK_NS);
		root.setAttribute("version", "1.1");
		defs = doc.createElementNS(SVG_NS, "defs");
		root.appendChild(defs);
		// A new stack whose only entry is the root; popGrouping never pops below it.
		parents = new Stack<Element>();
		parents.push(root);
		clipNum = 0;
		popupNum = 0;
		popupGroups = new Vector<Element>();
		canvasWidth = canvasHeight = 0;
		// Called last, once doc, defs and the parent stack are ready for it to add to.
		ChronColumn.setupPatterns(this);
	}

	public SVGDocument getDocument() {
		return doc;
	}

	/** Sets the size of the drawing (width, height and viewBox of the root). */
	public void setCanvasSize(double w, double h) {
		canvasWidth = w;
		canvasHeight = h;
		root.setAttribute("width", num(w));
		root.setAttribute("height", num(h));
		// The viewBox matches the size, so one unit is one pixel, and the popup script clamps its
		// box to the viewBox.
		root.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
	}

	/**
	 * Writes the document as SVG text: only the attributes that were set (not the DOM's defaults),
	 * and every character outside ASCII as a character reference, so any encoding of the writer works.
	 */
	public static void write(SVGDocument doc, Writer w) throws IOException {
		// Declares UTF-8 although only ASCII is written, since UTF-8 reads ASCII unchanged.
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		Map<String, String> prefixes = new HashMap<String, String>();
		prefixes.put(XLINK_NS, "xlink");
		prefixes.put(XML_NS, "xml");
		// The root starts with no default namespace, so it always gets an xmlns for SVG.
		writeElement(doc.getDocumentElement(), w, null, prefixes, true);
		w.write("\n");
		w.flush();
	}

	protected static void writeElement(Element e, Writer w, String defaultNS, Map<String, String> prefixes, boolean isRoot) throws IOException {
		String ns = e.getNamespaceURI();
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		w.write("<" + name);
		// The default namespace is declared only where it differs from the parent's, so children
		// of an SVG parent carry no xmlns.
		if (ns != null && !ns.equals(defaultNS)) {
			w.write(" xmlns=\"" + escape(ns, true) + "\"");
			defaultNS = ns;
		}
		if (isRoot)
			w.write(" xmlns:xlink=\"" + XLINK_NS + "\"");
		NamedNodeMap attrs = e.getAttributes();
		StringBuilder decls = new StringBuilder();
		StringBuilder rest = new StringBuilder();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			// Attributes the DOM only defaults are not specified and are left out, and so are
			// namespace declarations, because this method writes its own.
			if (!a.getSpecified() || XMLNS_NS.equals(a.getNamespaceURI()) || a.getName().equals("xmlns") || a.getName().startsWith("xmlns:"))
				continue;
			String ans = a.getNamespaceURI();
			String an = a.getLocalName() != null ? a.getLocalName() : a.getName();
			if (ans != null) {
				String prefix = prefixes.get(ans);
				if (prefix == null) {
					// A namespace not known above takes its own prefix, or "ns" plus the map size:
					// for example, ns2 while only xlink and xml are known.
					prefix = a.getPrefix() != null ? a.getPrefix() : "ns" + prefixes.size();
					// Copied before adding, so a new prefix is known only in this element and its
					// descendants, where its declaration applies.
					prefixes = new HashMap<String, String>(prefixes);
					prefixes.put(ans, prefix);
					decls.append(" xmlns:" + prefix + "=\"" + escape(ans, true) + "\"");
				}
				an = prefix + ":" + an;
			}
			rest.append(" " + an + "=\"" + escape(a.getValue(), true) + "\"");
		}
		// The declarations are written before the attributes that use them.
		w.write(decls.toString());
		w.write(rest.toString());
		if (!e.hasChildNodes()) {
			w.write("/>");
			return;
		}
		w.write(">");
		// Line breaks only between the children of elements that hold elements alone (never in text).
		boolean breaks = SVG_NS.equals(ns) && !name.equals("text") && !name.equals("tspan") && !name.equals("a");
		for (Node c = e.getFirstChild(); c != null && breaks; c = c.getNextSibling())
			if (c.getNodeType() != Node.ELEMENT_NODE)
				breaks = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (breaks)
				w.write("\n");
			switch (c.getNodeType()) {
			case Node.ELEMENT_NODE:
				writeElement((Element)c, w, defaultNS, prefixes, false);
				break;
			case Node.TEXT_NODE:
				w.write(escape(c.getNodeValue(), false));
				break;
			case Node.CDATA_SECTION_NODE:
				String v = c.getNodeValue();
				// CDATA is written as CDATA only when "]]>" cannot end it early and it is plain
				// ASCII; otherwise it is escaped as text, which XML reads the same.
				if (v.indexOf("]]>") < 0 && v.matches("[\\x20-\\x7e\\n\\r\\t]*"))
					w.write("<![CDATA[" + v + "]]>");
				else
					w.write(escape(v, false));
				break;
			default:
			}
		}
		if (breaks)
			w.write("\n");
		w.write("</" + name + ">");
	}

	/** XML escapes; characters outside printable ASCII become character references. */
	protected static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"':
				if (attribute) sb.append("&quot;");
				else sb.append(c);
				break;
			default:
				// In attributes, newline, tab and carriage return also become references, so
				// parsers do not turn them into spaces. For example, é becomes &#233;.
				if (c > 126 || (c < 32 && (attribute || (c != '\n' && c != '\t' && c != '\r')))) {
					int cp = s.codePointAt(i);
					// A surrogate pair is one code point, written once; the low surrogate is
					// skipped.
					if (Character.isSupplementaryCodePoint(cp))
						i++;
					if (cp < 32 && cp != '\n' && cp != '\t' && cp != '\r')
						break; // not allowed in XML 1.0
					sb.append("&#").append(cp).append(';');
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** Copies a pattern element (from any document) into the definitions. */
	public void addPattern(Element pattern) {
		// Copied into this document, because nodes of another document cannot be appended to it.
		Element copy = (Element)copyNode(pattern);
		String id = copy.getAttribute("id");
		// A pattern with the id of an existing definition replaces it, so ids stay unique; one
		// without an id is always appended.
		if (id.length() > 0) {
			for (Node n = defs.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && id.equals(((Element)n).getAttribute("id"))) {
					defs.replaceChild(copy, n);
					return;
				}
			}
		}
		defs.appendChild(copy);
	}

	/** A deep copy of a node of another document in the SVG namespace (elements with no namespace are put in it). */
	protected Node copyNode(Node n) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			String ns = n.getNamespaceURI();
			String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			// Elements without a namespace are put into SVG, and any prefix in their name is
			// dropped.
			if (ns == null) {
				ns = SVG_NS;
				if (name.indexOf(':') >= 0)
					name = name.substring(name.indexOf(':') + 1);
			} else if (n.getPrefix() != null && !ns.equals(SVG_NS)) {
				name = n.getPrefix() + ":" + name;
			}
			Element e = doc.createElementNS(ns, name);
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr)attrs.item(i);
				String an = a.getName();
				// Namespace declarations are left out; writeElement declares what the copy needs.
				if (an.equals("xmlns") || an.startsWith("xmlns:"))
					continue;
				if (a.getNamespaceURI() != null)
					e.setAttributeNS(a.getNamespaceURI(), an, a.getValue());
				else if (an.startsWith("xlink:"))
					e.setAttributeNS(XLINK_NS, an, a.getValue());
				else
					e.setAttribute(an, a.getValue());
			}
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				Node cc = copyNode(c);
				if (cc != null)
					e.appendChild(cc);
			}
			return e;
		case Node.TEXT_NODE:
			return doc.createTextNode(n.getNodeValue());
		case Node.CDATA_SECTION_NODE:
			return doc.createCDATASection(n.getNodeValue());
		default:
			// Comments, processing instructions and other nodes are dropped.
			return null;
		}
	}

	// ---------------------------------------------------------------- groups and definitions

	protected Element current() {
		return parents.peek();
	}

	protected Element add(String name) {
		Element e = doc.createElementNS(SVG_NS, name);
		current().appendChild(e);
		return e;
	}

	protected static void setStyle(Element e, String style) {
		if (style != null)
			e.setAttribute("style", style);
	}

	/** Opens a group that the next shapes go into, until popGrouping. */
	public void pushGrouping() {
		parents.push(add("g"));
	}

	public void popGrouping() {
		// The root is never popped, so an extra pop leaves new shapes going into the root.
		if (parents.size() > 1)
			parents.pop();
	}

	/** Opens a clip path in the definitions; the shapes drawn until popClipPath make it. Returns its id. */
	public String pushClipPath() {
		// Clip ids count from 1 within each document; reset() restarts them.
		String id = "clip" + (++clipNum);
		Element cp = doc.createElementNS(SVG_NS, "clipPath");
		cp.setAttribute("id", id);
		defs.appendChild(cp);
		// The shapes drawn until popClipPath go into the clip path, not into the chart.
		parents.push(cp);
		return id;
	}

	public void popClipPath() {
		popGrouping();
	}

	/** Clips the current group with a clip path made by pushClipPath. */
	public void setClipPath(String id) {
		current().setAttribute("clip-path", "url(#" + id + ")");
	}

	/** Opens a horizontal linear gradient "grad" + gradNum in the definitions; setStop adds its colours. */
	public void pushGradient() {
		// Incremented first, so after this call "grad" + gradNum is the new gradient's id.
		gradNum++;
		Element grad = doc.createElementNS(SVG_NS, "linearGradient");
		grad.setAttribute("id", "grad" + gradNum);
		// x runs from 0% to 100% at a constant y, so the colours change from left to right across
		// the filled shape's box.
		grad.setAttribute("x1", "0%");
		grad.setAttribute("y1", "0%");
		grad.setAttribute("x2", "100%");
		grad.setAttribute("y2", "0%");
		defs.appendChild(grad);
		parents.push(grad);
	}

	public void setStop(double offset, String style) {
		Element stop = add("stop");
		stop.setAttribute("offset", num(offset));
		setStyle(stop, style);
	}

	public void popGradient() {
		popGrouping();
	}

	/** Opens a pattern tile of w x h units in the definitions; the shapes drawn until popPattern fill it. */
	public void pushPattern(String id, double w, double h) {
		Element pat = doc.createElementNS(SVG_NS, "pattern");
		pat.setAttribute("id", id);
		// With userSpaceOnUse, the tile size is in chart units, not a fraction of the filled
		// shape.
		pat.setAttribute("patternUnits", "userSpaceOnUse");
		pat.setAttribute("x", "0");
		pat.setAttribute("y", "0");
		pat.setAttribute("width", num(w));
		pat.setAttribute("height", num(h));
		defs.appendChild(pat);
		parents.push(pat);
	}

	public void popPattern() {
		popGrouping();
	}

	// ---------------------------------------------------------------- shapes

	/** A rectangle; with a null style (for clip paths) it has no style attribute. */
	public void drawRect(double x, double y, double w, double h, String style) {
		current().appendChild(rect(doc, x, y, w, h, style));
	}

	/** drawRect's element, made in the given document and not yet placed in it. */
	public static Element rect(SVGDocument doc, double x, double y, double w, double h, String style) {
		// SVG does not allow negative sizes, so the corner moves instead: x 10 with w -4 becomes x
		// 6 with w 4.
		if (w < 0) {
			x += w;
			w = -w;
		}
		if (h < 0) {
			y += h;
			h = -h;
		}
		Element e = doc.createElementNS(SVG_NS, "rect");
		e.setAttribute("x", num(x));
		e.setAttribute("y", num(y));
		e.setAttribute("width", num(w));
		e.setAttribute("height", num(h));
		setStyle(e, style);
		return e;
	}

	/** A rectangle whose top and height are ages, converted with the current settings. */
	public void drawRectYear(double x, double topAge, double w, double ageSpan, String style, double starty) {
		drawRect(x, getYFromYear(topAge, starty, settings), w, ageSpan * settings.unitsPerMY, style);
	}

	public void drawLine(double x1, double y1, double x2, double y2, String style) {
		current().appendChild(line(doc, x1, y1, x2, y2, style));
	}

	/** drawLine's element, made in the given document and not yet placed in it. */
	public static Element line(SVGDocument doc, double x1, double y1, double x2, double y2, String style) {
		Element e = doc.createElementNS(SVG_NS, "line");
		e.setAttribute("x1", num(x1));
		e.setAttribute("y1", num(y1));
		e.setAttribute("x2", num(x2));
		e.setAttribute("y2", num(y2));
		setStyle(e, style);
		return e;
	}

	/** A line between two ages, converted with the current settings. */
	public void drawLineYear(double x1, double age1, double x2, double age2, String style, double starty) {
		drawLine(x1, getYFromYear(age1, starty, settings), x2, getYFromYear(age2, starty, settings), style);
	}

	public void drawCircle(double cx, double cy, double r, String style) {
		Element e = add("circle");
		e.setAttribute("cx", num(cx));
		e.setAttribute("cy", num(cy));
		e.setAttribute("r", num(Math.abs(r)));
		setStyle(e, style);
	}

	protected static String points(double[] x, double[] y) {
		StringBuilder sb = new StringBuilder();
		// Extra entries of the longer array are ignored.
		int n = Math.min(x.length, y.length);
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(num(x[i])).append(',').append(num(y[i]));
		}
		return sb.toString();
	}

	public void drawPolygon(double[] x, double[] y, String style) {
		if (x == null || y == null || x.length == 0 || y.length == 0)
			return;
		Element e = add("polygon");
		e.setAttribute("points", points(x, y));
		setStyle(e, style);
	}

	public void drawPolyline(double[] x, double[] y, String style) {
		if (x == null || y == null || x.length == 0 || y.length == 0)
			return;
		Element e = add("polyline");
		e.setAttribute("points", points(x, y));
		setStyle(e, style);
	}

	protected static boolean isSharp(boolean[] sharp, int i) {
		// Without flags, or past the end of them, a point is a corner.
		return sharp == null || i >= sharp.length || sharp[i];
	}

	/**
	 * A curve through the points: smooth at the points whose sharp flag is false, a corner at
	 * the others (Catmull-Rom curves as cubic Beziers). Closed, it returns to the first point.
	 */
	public void drawSmoothPolyline(double[] x, double[] y, boolean[] sharp, String style, boolean closed) {
		if (x == null || y == null)
			return;
		int n = Math.min(x.length, y.length);
		if (n == 0)
			return;
		StringBuilder d = new StringBuilder();
		d.append('M').append(num(x[0])).append(',').append(num(y[0]));
		// A closed curve has one more segment, from the last point back to the first.
		int segments = closed ? n : n - 1;
		for (int i = 0; i < segments; i++) {
			// Neighbours wrap around when the curve is closed; at an open end the end point is
			// repeated, so with n 4, segment 0 uses points 0, 0, 1 and 2.
			int i0 = closed ? (i - 1 + n) % n : Math.max(i - 1, 0);
			int i1 = i;
			int i2 = (i + 1) % n;
			int i3 = closed ? (i + 2) % n : Math.min(i + 2, n - 1);
			double c1x = x[i1], c1y = y[i1], c2x = x[i2], c2y = y[i2];
			if (!isSharp(sharp, i1)) {
				// The control point moves by a sixth of the chord between the neighbours:
				// neighbours at x 0 and 12 move it by 2.
				c1x += (x[i2] - x[i0]) / 6;
				c1y += (y[i2] - y[i0]) / 6;
			}
			if (!isSharp(sharp, i2)) {
				c2x -= (x[i3] - x[i1]) / 6;
				c2y -= (y[i3] - y[i1]) / 6;
			}
			d.append(" C").append(num(c1x)).append(',').append(num(c1y)).append(' ')
				.append(num(c2x)).append(',').append(num(c2y)).append(' ')
				.append(num(x[i2])).append(',').append(num(y[i2]));
		}
		if (closed)
			d.append(" Z");
		Element e = add("path");
		e.setAttribute("d", d.toString());
		setStyle(e, style);
	}

	/**
	 * A curve through the points of a point column (ordered by age): between two points it leaves
	 * and reaches them vertically, so it never swings beyond the values. A point whose flag is true
	 * is a corner.
	 */
	public void drawSmoothVerticalPolyline(double[] x, double[] y, boolean[] flags, String style) {
		if (x == null || y == null)
			return;
		int n = Math.min(x.length, y.length);
		if (n == 0)
			return;
		StringBuilder d = new StringBuilder();
		d.append('M').append(num(x[0])).append(',').append(num(y[0]));
		for (int i = 0; i + 1 < n; i++) {
			// Both control points keep their end point's x and sit half the y gap away. For
			// example, y 10 to 30 puts both at y 20, so the curve leaves and arrives vertically.
			double dy = (y[i + 1] - y[i]) / 2;
			// At a corner, the control point is the point itself.
			double c1y = isSharp(flags, i) ? y[i] : y[i] + dy;
			double c2y = isSharp(flags, i + 1) ? y[i + 1] : y[i + 1] - dy;
			d.append(" C").append(num(x[i])).append(',').append(num(c1y)).append(' ')
				.append(num(x[i + 1])).append(',').append(num(c2y)).append(' ')
				.append(num(x[i + 1])).append(',').append(num(y[i + 1]));
		}
		Element e = add("path");
		e.setAttribute("d", d.toString());
		setStyle(e, style);
	}

	/** Point markers: type 1 squares, 2 circles, 3 horizontal ticks; in the colour given. */
	public void drawPoints(double[] x, double[] y, int pointType, String style, Color colour) {
		if (x == null || y == null)
			return;
		String rgb = colour == null ? "black" : "rgb(" + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + ")";
		// The style goes on the group and the markers get none, so they inherit it; a style that
		// is given replaces the colour.
		pushGrouping();
		if (style != null)
			setStyle(current(), style);
		else if (pointType == 3)
			setStyle(current(), "stroke: " + rgb + "; stroke-width: 1; fill: none;");
		else
			setStyle(current(), "stroke: none; fill: " + rgb + ";");
		int n = Math.min(x.length, y.length);
		for (int i = 0; i < n; i++) {
			// Squares are 4 x 4 centred on the point, circles have radius 2, and ticks are 6 wide.
			switch (pointType) {
			case 2:
				drawCircle(x[i], y[i], 2, null);
				break;
			case 3:
				drawLine(x[i] - 3, y[i], x[i] + 3, y[i], null);
				break;
			default:
				drawRect(x[i] - 2, y[i] - 2, 4, 4, null);
			}
		}
		popGrouping();
	}

	/** An image; preserveAspectRatio may be null (the SVG default, xMidYMid meet). */
	public void drawImage(double x, double y, double w, double h, String href, String preserveAspectRatio) {
		if (href == null)
			return;
		Element e = add("image");
		e.setAttribute("x", num(x));
		e.setAttribute("y", num(y));
		e.setAttribute("width", num(Math.abs(w)));
		e.setAttribute("height", num(Math.abs(h)));
		e.setAttributeNS(XLINK_NS, "xlink:href", href);
		if (preserveAspectRatio != null)
			e.setAttribute("preserveAspectRatio", preserveAspectRatio);
	}

	public void drawImage(double x, double y, double w, double h, URL href, String preserveAspectRatio) {
		if (href != null)
			drawImage(x, y, w, h, href.toString(), preserveAspectRatio);
	}

	/** The y coordinate of an age: (age - topAge) * unitsPerMY + starty. */
	public static double getYFromYear(double age, double starty, Settings s) {
		// For example, with topAge 100, unitsPerMY 30 and starty 50, age 102 gives y 110.
		return (age - s.topAge) * s.unitsPerMY + starty;
	}

	// ---------------------------------------------------------------- text

	/** The text as rich text, wrapped to the width. */
	public StringWrappingInfo wrapString(String text, double width, TSCFont font, DataColumn.FileInfo fileInfo) {
		StringWrappingInfo swi = new StringWrappingInfo(g, new RichText(text, fileInfo), font, StringWrappingInfo.HORIZONTAL);
		swi.wrap(width);
		return swi;
	}

	/** The text as rich text on one line (broken only where it has breaks itself). */
	public StringWrappingInfo getSWIOneLine(String text, TSCFont font, int orientation, DataColumn.FileInfo fileInfo) {
		StringWrappingInfo swi = new StringWrappingInfo(g, new RichText(text, fileInfo), font, orientation);
		swi.useOriginalLineBreaks();
		return swi;
	}

	/** Rich text laid out with the font and orientation (1 horizontal, 4 vertical), not yet wrapped. */
	public StringWrappingInfo getSWI(RichText text, TSCFont font, int orientation) {
		return new StringWrappingInfo(g, text, font, orientation);
	}

	public FontMetrics getFontMetrics(TSCFont font) {
		return g.getFontMetrics(font.getFont());
	}

	/**
	 * The origin is 0,0, because only the size of the laid out text is known here.
	 */
	public Rectangle2D getStringBounds(StringWrappingInfo swi) {
		return new Rectangle2D.Double(0, 0, swi.getWidth(), swi.getHeight());
	}

	/**
	 * Draws the laid out text in the box: position 2 centres it, 3 centres it at the bottom of the
	 * box, 9 puts it at the top left; other values centre it.
	 */
	public void drawString(StringWrappingInfo swi, double x, double y, double w, double h, int position) {
		// With a null background, text colour is never changed.
		drawString(swi, x, y, w, h, position, y, 0, null);
	}

	/**
	 * As drawString(swi, x, y, w, h, position), with the colour of what lies behind the text: on a
	 * dark background dark text is drawn white. refY and n are not used.
	 */
	public void drawString(StringWrappingInfo swi, double x, double y, double w, double h, int position,
			double refY, int n, Color background) {
		if (swi == null || swi.s == null)
			return;
		RichText rt = swi.s;
		boolean vertical = swi.orientation == StringWrappingInfo.VERTICAL;
		boolean left = position == POS_TOP_LEFT;
		double bw = swi.getWidth();
		double bh = swi.getHeight();

		// Centred horizontally unless top left: a box 100 wide with text 40 wide gives bx = x +
		// 30.
		double bx = left ? x : x + (w - bw) / 2;
		double by;
		if (position == POS_TOP_LEFT)
			by = y;
		else if (position == POS_BOTTOM)
			by = y + h - bh;
		else
			by = y + (h - bh) / 2;

		String style = swi.font.getSVGStyle();
		// Only dark text on a dark background changes. fill: white comes later in the style than
		// the font's fill, so it wins.
		if (background != null && isDark(background) && isDark(swi.font.getColor()))
			style += " fill: white;";
		pushGrouping();
		Element grp = current();
		setStyle(grp, style);
		// Vertical text is laid out as horizontal text in a turned frame, reading upwards.
		double lineBox = bw;
		double ox = bx, oy = by;
		if (vertical) {
			// Moved to the box's bottom left and turned a quarter anticlockwise, so lines run
			// upwards and their length lies along the box's height.
			grp.setAttribute("transform", "translate(" + num(bx) + "," + num(by + bh) + ") rotate(-90)");
			lineBox = bh;
			ox = 0;
			oy = 0;
		}
		double lineTop = oy;
		for (int i = 0; i < rt.getNumLines(); i++) {
			RichText.Line line = rt.getLine(i);
			// Negative metrics count as 0, so lineTop only moves down.
			double asc = Math.max(line.ascent, 0);
			double desc = Math.max(line.descent, 0);
			double lineWidth = Math.max(line.width, 0);
			double lx = left ? ox : ox + (lineBox - lineWidth) / 2;
			drawLineOfText(line, lx, lineTop + asc);
			lineTop += asc + desc;
		}
		popGrouping();
	}

	protected static boolean isDark(Color c) {
		// Luma out of 255 with weights 0.299, 0.587 and 0.114; below 100 is dark. Pure red gives
		// about 76 and is dark, pure green about 150 and is not.
		return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) < 100;
	}

	/** One line of rich text with its baseline at y: strings (in links where tagged) and images. */
	protected void drawLineOfText(RichText.Line line, double x, double baseline) {
		Element text = null;
		double curX = x;
		Iterator iter = line.elements.iterator();
		while (iter.hasNext()) {
			RichText.Element el = (RichText.Element)iter.next();
			if (el instanceof RichText.StringElement) {
				RichText.StringElement se = (RichText.StringElement)el;
				// Line breaks are removed, because the layout has already split the text into
				// lines.
				String s = se.s == null ? "" : se.s.replace("\r", "").replace("\n", "");
				if (s.length() > 0) {
					// One text element per line, made only when the line has text, so a line of
					// images alone adds none.
					if (text == null) {
						text = add("text");
						text.setAttributeNS(XML_NS, "xml:space", "preserve");
					}
					Element parent = text;
					String styleChanges = "";
					Iterator tags = se.openTags.iterator();
					while (tags.hasNext()) {
						RichText.BeginTagElement tag = (RichText.BeginTagElement)tags.next();
						if (tag.styleChanges != null)
							styleChanges += tag.styleChanges;
						if (tag.tagName.compareToIgnoreCase("a") == 0)
							parent = makeLink(text, tag);
					}
					Element tspan = doc.createElementNS(SVG_NS, "tspan");
					// Every span has its own x and y, so its place does not depend on how the
					// renderer measures earlier spans.
					tspan.setAttribute("x", num(curX));
					tspan.setAttribute("y", num(baseline));
					if (styleChanges.length() > 0)
						tspan.setAttribute("style", styleChanges);
					tspan.appendChild(doc.createTextNode(s));
					parent.appendChild(tspan);
				}
				// The measured width advances the position even when the string is empty here.
				curX += se.width;
			} else if (el instanceof RichText.ImageTag) {
				RichText.ImageTag img = (RichText.ImageTag)el;
				// An invalid image takes no width.
				if (img.isValid) {
					// The image's top sits aboveText above the baseline, and "none" stretches it
					// to exactly the measured size.
					drawImage(curX, baseline - img.aboveText, img.width, img.height, img.source, "none");
					curX += img.width;
				}
			}
		}
	}

	/** An SVG link in the text element, with the attributes of the rich text's a tag. */
	protected Element makeLink(Element text, RichText.BeginTagElement tag) {
		Element a = doc.createElementNS(SVG_NS, "a");
		Iterator keys = tag.attributes.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			String value = String.valueOf(tag.attributes.get(key));
			try {
				if (key.compareToIgnoreCase("href") == 0 || key.compareToIgnoreCase("xlink:href") == 0) {
					// Only href goes through the link processor, and only when one is set.
					if (linkProc != null && LinkProcessor.shouldProcess(tag.tagName, "href"))
						value = linkProc.processLink(value);
					a.setAttributeNS(XLINK_NS, "xlink:href", value);
				} else if (key.startsWith("xlink:")) {
					a.setAttributeNS(XLINK_NS, key, value);
				} else {
					a.setAttribute(key, value);
				}
			} catch (org.w3c.dom.DOMException e) {
				// an attribute name that XML does not allow is left out
			}
		}
		text.appendChild(a);
		return a;
	}

	// ---------------------------------------------------------------- popups

	/** Gives the current group (which holds the popup's hover shape) its popup text. */
	public void doPopupThings(String html, DataColumn.FileInfo fileInfo) {
		if (html == null)
			html = "";
		if (fileInfo != null && fileInfo.workingDir != null)
			html = HTMLPreprocessor.findAndFixDatapackLinks(html, fileInfo);
		Element grp = current();
		// Ids count from 1 within each document; they are what the script and the canvas's alert
		// receive.
		String id = POPUP_ID_PREFIX + (++popupNum);
		grp.setAttribute("id", id);
		// The popup text is kept as an attribute, so writeElement escapes its markup.
		grp.setAttribute("popuptext", html);
		popupGroups.add(grp);
	}

	/**
	 * Hides the hover shapes of the popups until the mouse is over them; the mouse then shows the
	 * shape and the popup text (addBrowserScript's functions).
	 */
	public void addMouseOverTexts(Settings settings) {
		Iterator<Element> iter = popupGroups.iterator();
		while (iter.hasNext()) {
			Element grp = iter.next();
			String id = grp.getAttribute("id");
			// Opacity 0 hides the shape while it still takes mouse events, so hovering can show
			// it.
			grp.setAttribute("opacity", "0");
			// Ids are letters and digits, so they fit inside the single quotes of the handler.
			grp.setAttribute("onmouseover", "TSCshowPopup(evt, '" + id + "')");
			grp.setAttribute("onmouseout", "TSChidePopup(evt, '" + id + "')");
		}
	}

	/** Adds, on top of the chart, the box a browser shows the popup texts in. */
	public void addMouseOverStaticStuff() {
		// The box is added once per document.
		if (root.getOwnerDocument().getElementById(POPUP_BOX_ID) != null)
			return;
		Element fo = doc.createElementNS(SVG_NS, "foreignObject");
		fo.setAttribute("id", POPUP_BOX_ID);
		fo.setAttribute("x", "0");
		fo.setAttribute("y", "0");
		// The width is the canvas width clamped to 50..350: 350 for any wider chart, and 50 when
		// no canvas size was set.
		fo.setAttribute("width", num(Math.max(50, Math.min(350, canvasWidth))));
		// This is only a starting height; the script sets it to the height of the text.
		fo.setAttribute("height", "50");
		fo.setAttribute("visibility", "hidden");
		// Entering the box cancels a pending hide, so it stays open while the mouse is in it.
		fo.setAttribute("onmouseover", "TSCkeepPopup()");
		fo.setAttribute("onmouseout", "TSChidePopupSoon()");
		Element div = doc.createElementNS("http://www.w3.org/1999/xhtml", "div");
		div.setAttribute("id", POPUP_DIV_ID);
		div.setAttribute("style", "background-color: #ffffe1; border: 1px solid black; padding: 4px; "
				+ "font-family: Arial, sans-serif; font-size: 12px; overflow: auto; max-height: 400px;");
		fo.appendChild(div);
		root.appendChild(fo);
	}

	/** The script the popups work with, in a browser and in the Batik canvas. */
	public void addBrowserScript() {
		if (doc.getElementById("TSCscript") != null)
			return;
		// Batik's interpreter has no navigator object, which is how TSCinBatik tells the canvas
		// from a browser. In the canvas only alert(id) runs, and the box is never used.
		String script =
			"var TSChideTimer = null;\n"
			+ "function TSCinBatik() { return typeof navigator == 'undefined'; }\n"
			+ "function TSCshowPopup(evt, id) {\n"
			+ "  var grp = document.getElementById(id);\n"
			+ "  if (grp == null) return;\n"
			+ "  grp.setAttribute('opacity', '1');\n"
			+ "  if (TSCinBatik()) { alert(id); return; }\n"
			+ "  var box = document.getElementById('" + POPUP_BOX_ID + "');\n"
			+ "  var div = document.getElementById('" + POPUP_DIV_ID + "');\n"
			+ "  if (box == null || div == null) return;\n"
			+ "  TSCkeepPopup();\n"
			+ "  while (div.firstChild) div.removeChild(div.firstChild);\n"
			+ "  var text = grp.getAttribute('popuptext');\n"
			+ "  try {\n"
			+ "    var kids = new DOMParser().parseFromString(text, 'text/html').body.childNodes;\n"
			+ "    for (var i = 0; i < kids.length; i++) div.appendChild(document.importNode(kids[i], true));\n"
			+ "  } catch (e) { div.textContent = text; }\n"
			+ "  var svg = document.documentElement;\n"
			+ "  var x = 0, y = 0;\n"
			+ "  try {\n"
			+ "    var p = svg.createSVGPoint(); p.x = evt.clientX; p.y = evt.clientY;\n"
			+ "    p = p.matrixTransform(svg.getScreenCTM().inverse()); x = p.x; y = p.y;\n"
			+ "  } catch (e) {}\n"
			+ "  var w = parseFloat(box.getAttribute('width'));\n"
			+ "  box.setAttribute('height', '1000');\n"
			+ "  var h = div.offsetHeight + 2;\n"
			+ "  box.setAttribute('height', '' + h);\n"
			+ "  var vb = svg.viewBox.baseVal;\n"
			+ "  var maxX = vb && vb.width > 0 ? vb.width : x + w + 10;\n"
			+ "  var maxY = vb && vb.height > 0 ? vb.height : y + h + 10;\n"
			+ "  x = Math.max(0, Math.min(x + 10, maxX - w));\n"
			+ "  y = Math.max(0, Math.min(y + 10, maxY - h));\n"
			+ "  box.setAttribute('x', '' + x); box.setAttribute('y', '' + y);\n"
			+ "  box.setAttribute('visibility', 'visible');\n"
			+ "}\n"
			+ "function TSChidePopup(evt, id) {\n"
			+ "  var grp = document.getElementById(id);\n"
			+ "  if (grp != null) grp.setAttribute('opacity', '0');\n"
			+ "  if (!TSCinBatik()) TSChidePopupSoon();\n"
			+ "}\n"
			+ "function TSCkeepPopup() {\n"
			+ "  if (TSChideTimer != null) { clearTimeout(TSChideTimer); TSChideTimer = null; }\n"
			+ "}\n"
			+ "function TSChidePopupSoon() {\n"
			+ "  TSCkeepPopup();\n"
			+ "  TSChideTimer = setTimeout(function() {\n"
			+ "    var box = document.getElementById('" + POPUP_BOX_ID + "');\n"
			+ "    if (box != null) box.setAttribute('visibility', 'hidden');\n"
			+ "    TSChideTimer = null;\n"
			+ "  }, 400);\n"
			+ "}\n";
		Element e = doc.createElementNS(SVG_NS, "script");
		e.setAttribute("id", "TSCscript");
		e.setAttribute("type", "text/ecmascript");
		e.appendChild(doc.createCDATASection(script));
		// Placed right after defs and before the shapes, so the functions are defined before any
		// handler calls them; when nothing follows defs, it is appended.
		root.insertBefore(e, defs.getNextSibling());
	}

	// ---------------------------------------------------------------- helpers

	/** A number for an attribute: plain decimal, at most 4 decimals. */
	public static String num(double d) {
		// NaN and infinities become 0, because an SVG attribute cannot hold them.
		if (Double.isNaN(d) || Double.isInfinite(d))
			return "0";
		// Whole numbers below 1e15 are written without a decimal point, so 12.0 becomes 12.
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long)d);
		// Other values are rounded half up to 4 decimals and written without an exponent: 1.23456
		// becomes 1.2346, and 1e-7 becomes 0.
		return BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
