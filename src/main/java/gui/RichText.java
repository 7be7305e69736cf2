package gui;

import datastore.DataColumn;
import datastore.RangeColumn;
import datastore.loader.ParseException;
import datastore.loader.RichTextParser;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import util.FileUtils;
import util.Util;

/**
 * Holds source text that may contain a small tag set (a, img, br) and keeps it as a list of Lines
 * of Elements; parsing puts everything into the first line, and the split methods then spread it
 * over more lines.
 */
public class RichText {
	String orig;
	boolean parsed;
	Vector lines = new Vector();

	public DataColumn.FileInfo fileInfo = null;
	
	public RichText(String s, DataColumn.FileInfo fileInfo) {
		this(s, true, fileInfo);
	}
	
	public RichText(String s, boolean parse, DataColumn.FileInfo fileInfo) {
		orig = (s==null ? "":s);
		parsed = parse;
		this.fileInfo = fileInfo;
		restore();
	}
	public RichText(String s, boolean parse, DataColumn.FileInfo fileInfo, RangeColumn rCol ) {
		orig = (s==null ? "":s);
		parsed = parse;
		this.fileInfo = fileInfo;
		// In species phenon tree drawing, only the first space-separated word is kept when the
		// text contains a bar, and any trailing " <" part is appended back on so its tags survive.
		// For example, "A|b c <a>x</a>" becomes "A|b <a>x</a>".
		if ( rCol.speciesPhenonTreeDrawing && orig.contains("|")){
			String tmp = new String(orig);
			orig = orig.split(" ")[0];
			if ( tmp.contains(" <")){
				tmp = tmp.substring(tmp.indexOf(" <") + 2);
				orig += " <"+ tmp;
			}
		}
		
		restore();
	}
	public String getSourceText() {
		return orig;
	}
	public RichText(RichText other) {
		this(other.orig, other.parsed, other.fileInfo);
	}

	/**
	 * Rebuilds the lines from orig, so any earlier splitting or scaling is lost. Unparsed or empty
	 * text becomes one line holding a single StringElement.
	 */
	public final void restore() {
		lines = new Vector();
		if (parsed && orig.length() > 0) {
			ByteArrayInputStream in = new ByteArrayInputStream(orig.getBytes());
			String enc = "UTF-8";
			// The wrapper is built but not kept; the parser reads from the plain byte stream.
			new UnicodeInputStream(in, enc);
			try {
				new RichTextParser(in).parseRichText(this);
				matchTags();
			} catch (ParseException e) {
				// On a parse failure the error is reported and no exception is thrown, and
				// whatever elements the parser added before failing stay in the lines.
				ErrorHandler.printException(e, "parse failed:\n"+e.toString()+"\nstring:\n"+orig+"\nendstring");
			}
		} else {
			Line l = new Line();
			l.addElement(new StringElement(orig));
			lines.add(l);
		}
	}

	/**
	 * Pairs begin and end tags by name within line 0 only, so it must run before any splitting.
	 * End tags with no open begin tag, and begin tags that need an end but never get one, are
	 * turned back into literal text.
	 */
	protected void matchTags() {
		Line l = getLine(0);
		Map types = new HashMap();
		for (int i=0; i<l.elements.size(); i++) {
			Element e = (Element)l.elements.get(i);
			if (e instanceof BeginTagElement) {
				BeginTagElement begin = (BeginTagElement)e;
				if (begin.needsEnd) {
					Stack s = (Stack)types.get(begin.tagName);
					if (s==null) {
						s = new Stack();
						types.put(begin.tagName, s);
					}
					s.push(begin);
				}
				// Image attributes are read here, once the parser has set them, so sizes exist
				// before bounds are calculated.
				if (e instanceof ImageTag) ((ImageTag)e).calculate();
			} else if (e instanceof EndTagElement) {
				EndTagElement end = (EndTagElement) e;
				Stack s = (Stack)types.get(end.tagName);
				if (s==null || s.size()==0) {
					l.elements.set(i, new StringElement(end.codeString())); // not matched start tag
				} else {
					BeginTagElement begin = (BeginTagElement)s.pop();
					begin.endTag=end;
				}
			}
		}
		// Second pass: every pair is matched at this point, so the stack holds the tags that are
		// open at each point. Each string records the tags that enclose it, outermost first.
		Stack s = new Stack();
		for (int i=0; i<l.elements.size(); i++) {
			Element e = (Element)l.elements.get(i);
			if (e instanceof BeginTagElement) {
				BeginTagElement begin = (BeginTagElement)e;
				if (begin.needsEnd && begin.endTag==null) {
					l.elements.set(i, new StringElement(begin.codeString())); // not matched end tag
				} else if (begin.needsEnd) {
					s.push(begin);
				}
			} else if (e instanceof EndTagElement) {
				// Every remaining EndTagElement was matched in the first pass, so the stack is not
				// empty here, provided the tags nest properly.
				s.pop();
			} else if (e instanceof StringElement) {
				StringElement string = (StringElement)e;
				string.openTags.addAll(s);
			}
		}
	}

	public static BeginTagElement getBeginTag(String tagname, DataColumn.FileInfo fileInfo) {
		// Only img and a are recognised; any other name gives null, and the caller decides what to
		// do with that.
		if (tagname.compareToIgnoreCase("img") == 0) return new ImageTag(fileInfo);
		else if (tagname.compareToIgnoreCase("a")==0) return new BeginTagElement(tagname);
		else return null;
	}

	public Line getLine(int i) {
		return (Line)lines.get(i);
	}
	public String getVis(int i) {
		return ((Line)lines.get(i)).getVisibleString();
	}
	public int getNumLines() {
		return lines.size();
	}

	public String getOriginalString() {
		return orig;
	}

	public void setOriginalString(String s) {
		orig = s;
	}

	/** Splits the Rich Text into multiple lines according to newlines or <br> elements,
	 * recalculating the bounds of the split lines. */
	public void splitOnNewlines(double maxHeight, FontMetrics fm, Graphics g) {
		// With maxHeight at 0 or below, the height is not limited and totalHeight stays 0.
		double totalHeight = 0;
		if (maxHeight > 0) {
			for(int i=0; i<lines.size(); i++) {
				totalHeight += getLine(i).getHeight();
			}
		}
		CutInfo ci1 = new CutInfo();
		CutInfo ci2 = new CutInfo();
		// Lines inserted during the loop are visited later in the same loop, so each line is split
		// at most once per break, and the next piece is handled on a later pass.
		for (int i=0; i<lines.size() && (maxHeight<=0 || totalHeight < maxHeight); i++) {
			Line l = getLine(i);
			Iterator iter = l.elements.iterator();
			//split on <br>
			while(iter.hasNext()) {
				Element e = (Element)iter.next();
				if (!(e instanceof BeginTagElement)) continue;
				BeginTagElement tag = (BeginTagElement)e;
				if (tag.tagName.compareToIgnoreCase("br")!=0) continue;
				l.getCutInfo(tag, ci1, ci2, fm, g);
				// The line's height is swapped for the heights of its two halves; the split only
				// happens if the new total still fits.
				double newHeight = totalHeight - l.getHeight() + ci1.height + ci2.height;
				if (newHeight <= maxHeight) {
					//remove tag
					iter.remove();
					Line rest = new Line();
					while (iter.hasNext()) {
						e = (Element)iter.next();
						iter.remove();
						rest.addElement(e);
					}
					lines.insertElementAt(rest, i+1);
					
						// Every line except the first gets leading added on top of its ascent.
						l.calculateBounds(fm, g, i!=0);
						rest.calculateBounds(fm, g, true);
					
					totalHeight = newHeight;
					break;
				}
			}
			//split on newlines
			int newline = l.getNewline();
			double oldLHeight = l.getHeight();
			// The newline index counts the characters of the visible string, where a br counts as
			// "\n". When there is no newline, -1 is passed and nothing is split.
			Line rest = l.splitVisibleLine(newline, false, i==0, fm, g); //split across newlines
			if (rest != null) {
				totalHeight = totalHeight - oldLHeight + l.getHeight() + rest.getHeight();
			}
		}
	}

	/**
	 * Relies on curLine being in lines; otherwise the new line is inserted at index 0.
	 */
	void insertAfter(Line curLine, Line newLine) {
		int i = lines.indexOf(curLine);
		lines.add(i+1, newLine);
	}

	public void addElement(Element e) {
		if (lines.size() == 0) lines.add(new Line());
		Line l = (Line)lines.get(lines.size()-1);
		l.addElement(e);
	}

	/** Characters that could be line breaks */
	protected static char[] breakChars = new char[] { ' ', ',', '/', '\\', '*' };

	/** Finds the next line break in 's', starting at 'start',
	 * or -1 if it can't find one. */
	public static int getBreak(String s, int start) {
		// A space marks a break at its own index. The other break characters mark a break just
		// after themselves, and only when they are not among the last two characters. For example,
		// getBreak("a,b c", 0) gives 2, the index after the comma.
		int ret = s.indexOf(breakChars[0], start);
		int index = -1;
		int i=1;
		for (; i<breakChars.length; i++) {
			index = s.indexOf(breakChars[i], start);
			if (index >= 0 && index <= s.length()-2) ret = (ret < 0) ? index+1 : Math.min(ret, index+1);
		}
		return ret;
	}

	public static int getLastBreak(String s, int start) {
		// The result is -1 when no break character is found. A break character at index start
		// itself can be picked, and for characters other than space the result points one past it.
		int ret = s.lastIndexOf(breakChars[0], start);
		int index = -1;
		int i=1;
		for (; i<breakChars.length; i++) {
			index = s.lastIndexOf(breakChars[i], start);
			if (index >= 0 && index <= s.length()-2) ret = Math.max(ret, index+1);
		}
		return ret;
	}
	public class Line {
		List elements = new Vector(5);
		String cachedVisible = null;
		double width = -1;
		double ascent = -1;
		double descent = -1;

		/** Splits visible string of element at a certain position, and returns a new
		 * Line containing the second part, or null if nothing was split.
		 * Also calculates the bounds of both sublines. */
		public Line splitVisibleLine(int where, boolean trim, boolean amIFirst, FontMetrics fm, Graphics g) {
			// A split position of 0 or less means nothing is split. The cached visible string is
			// cleared first because the elements are about to change.
			if (where <= 0) return null;
			cachedVisible = null;
			int splitStartIndex = 0;
			String vis = "";
			int lastVisLength = 0;
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				Element e = (Element)iter.next();
				splitStartIndex++;
				lastVisLength = vis.length();
				vis = vis + e.visibleString();
				// The cut falls inside this element, so the element is split and its tail is put
				// right after it. If the cut lies exactly at the end of an element, nothing is
				// split inside it and the following elements move to the new line.
				if (vis.length()-1 >= where) {
					e = e.splitVisible(where-lastVisLength, trim, true);
					if (e != null) {
						elements.add(splitStartIndex, e);
					}
					break;
				} else if (vis.length() == where) {
					trim = false;
					break;
				}
			}
			// Nothing follows the cut point, so no new line is made.
			if (splitStartIndex >= elements.size()) return null;
			Line rest = new Line();
			while(splitStartIndex < elements.size()) {
				rest.addElement((Element)elements.remove(splitStartIndex));
			}
			
			RichText.this.insertAfter(this, rest);
			
				calculateBounds(fm, g, !amIFirst);
				rest.calculateBounds(fm, g, true);
			
			return rest;
		}

		/** Returns the location of a newline character re visible string,
		 * or -1 if none */
		public int getNewline() {
			String s = getVisibleString();
			// "\r\n" and a lone "\r" both count as a newline. Because "\r\n" is folded first, the
			// index can differ from the raw string index when a "\r\n" comes before it.
			s = s.replaceAll("\r\n","\n");
			s = s.replace('\r','\n');
			int i = s.indexOf('\n');
			return i;
		}

		/** Returns the location of a line break in the visible string,
		 * starting at col 0. */
		public int getBreak() {
			return RichText.getBreak(getVisibleString(), 0);
		}

		/** Returns the location of a line break in the visible string,
		 * starting at the given column. */
		public int getBreak(int start) {
			return RichText.getBreak(getVisibleString(), start);
		}

		public int getLastBreak() {
			String s = getVisibleString();
			return RichText.getLastBreak(s, s.length());
		}

		public int getLastBreak(int start) {
			String s = getVisibleString();
			return RichText.getLastBreak(s, start);
		}

		/** Returns the probably viewed string derived from this */
		public String getVisibleString() {
			// The cache is only cleared by addElement and splitVisibleLine; changing elements
			// directly leaves it out of date.
			if (cachedVisible != null) return cachedVisible;
			Iterator iter = elements.iterator();
			String ret = "";
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				ret = ret + e.visibleString();
			}
			cachedVisible = ret;
			return ret;
		}

		public void addElement(Element e) {
			elements.add(e);
			cachedVisible = null;
		}

		public void calculateBounds(FontMetrics fm, Graphics gContext, boolean addSpacingToHeight) {
			width = 0;
			// The ascent starts at the font's ascent, so even an empty line has that height.
			ascent = fm.getAscent();
			descent = 0;
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof StringElement) {
					StringElement se = (StringElement)o;
					Rectangle2D rect = fm.getStringBounds(se.visibleString(), gContext);
					se.width = rect.getWidth();
					width += se.width;
					// The descent is taken as the string's bounds height minus the ascent.
					descent = Math.max(descent, rect.getHeight() - fm.getAscent());
				} else if (o instanceof ImageTag) {
					ImageTag imgTag = (ImageTag)o;
					imgTag.computeAboveText(fm.getAscent());
					ascent = Math.max(ascent, imgTag.aboveText);
					descent = Math.max(descent, imgTag.height - imgTag.aboveText);
					width += imgTag.width;
				}
			}
			if (addSpacingToHeight) ascent += fm.getLeading();
		}

		public double getHeight() {
			return ascent + descent;
		}

		/** Fills first and second with info about properties of the line if it was
		 * made from only the first number of characters specified in visible, and with
		 * all the rest of the string. Both cuts would start in the same font.
		 * If firstOut or secondOut are null, they will be allocated. */
		public void getCutInfo(int cutPoint, CutInfo firstOut, CutInfo secondOut,
		FontMetrics fm, Graphics gContext) {
			int charCount = 0;
			boolean justLookingAtSecond = false;
			if (firstOut == null) firstOut = new CutInfo();
			if (secondOut == null) secondOut = new CutInfo();
			firstOut.clear();
			secondOut.clear();
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				Element o = (Element)iter.next();
				// Elements that start at or after the cut point count toward the second part. An
				// image counts as one character, matching its "*" visible string.
				if (charCount < cutPoint) justLookingAtSecond=false;
				else justLookingAtSecond = true;
				if (o instanceof StringElement) {
					StringElement se = (StringElement)o;
					String vis = se.visibleString();
					if (charCount + vis.length() <= cutPoint) {
						//element fully in first part
						charCount += vis.length();
						firstOut.width += se.width;
						Rectangle2D rect = fm.getStringBounds(vis, gContext);
						firstOut.height = Math.max(firstOut.height, rect.getHeight());
						firstOut.visibleString = firstOut.visibleString + vis;
					} else {
						// Only the element that straddles the cut is measured again; the other
						// elements reuse the width stored by calculateBounds.
						if (!justLookingAtSecond) {
							int viscut = cutPoint - charCount;
							String sub = vis.substring(0, viscut);
							Rectangle2D rect = fm.getStringBounds(sub, gContext);
							firstOut.width += rect.getWidth();
							firstOut.height = Math.max(firstOut.height, rect.getHeight());
							charCount += viscut;
							firstOut.visibleString = firstOut.visibleString + sub;
							// This replaces anything already in secondOut rather than adding to
							// it.
							secondOut.visibleString = vis.substring(viscut);
							rect = fm.getStringBounds(secondOut.visibleString, gContext);
							secondOut.height = rect.getHeight();
							secondOut.width = rect.getWidth();
						} else {
							charCount += vis.length();
							secondOut.width += se.width;
							Rectangle2D rect = fm.getStringBounds(vis, gContext);
							secondOut.height = Math.max(secondOut.height, rect.getHeight());
							secondOut.visibleString = secondOut.visibleString + vis;
						}
					}
				} else if (o instanceof ImageTag) {
					ImageTag imgTag = (ImageTag)o;
					if (!justLookingAtSecond) {
						firstOut.width += imgTag.width;
						charCount ++;
						firstOut.height = Math.max(firstOut.height, imgTag.height);
						firstOut.visibleString = firstOut.visibleString + imgTag.visibleString();
					} else {
						secondOut.width += imgTag.width;
						charCount++;
						secondOut.height = Math.max(secondOut.height, imgTag.height);
						secondOut.visibleString = secondOut.visibleString + imgTag.visibleString();
					}
				}
			}
		}

		/** Fills first and second with info about properties of the parts of the line
		 * before and after cutElement, which itself is included in neither of the CutInfos.
		 * If firstOut or secondOut are null, they will be allocated. */
		public void getCutInfo(Element cutElement, CutInfo firstOut, CutInfo secondOut,
		FontMetrics fm, Graphics gContext) {
			// Objects allocated here are not returned, so a caller that passes null gets no
			// results.
			if (firstOut == null) firstOut = new CutInfo();
			if (secondOut == null) secondOut = new CutInfo();
			firstOut.clear();
			secondOut.clear();
			CutInfo accumulator = firstOut; // secondOut begins after cutElement
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				Element o = (Element)iter.next();
				if (o==cutElement) {
					accumulator = secondOut;
					continue;
				}
				if (o instanceof StringElement) {
					StringElement se = (StringElement)o;
					String vis = se.visibleString();
					accumulator.width += se.width;
					Rectangle2D rect = fm.getStringBounds(vis, gContext);
					accumulator.height = Math.max(accumulator.height, rect.getHeight());
					accumulator.visibleString = accumulator.visibleString + vis;
				} else if (o instanceof ImageTag) {
					ImageTag imgTag = (ImageTag)o;
					accumulator.width += imgTag.width;
					accumulator.height = Math.max(accumulator.height, imgTag.height);
					accumulator.visibleString = accumulator.visibleString + imgTag.visibleString();
				}
			}
		}

		/**
		 * Only image sizes are scaled; text keeps its font size, so bounds must be calculated
		 * again afterwards.
		 */
		public void scaleNonText(double factor) {
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof ImageTag) {
					ImageTag imgTag = (ImageTag)o;
					imgTag.height *= factor;
					imgTag.width *= factor;
					imgTag.aboveText *= factor;
				}
			}
		}
	}


	/** Holds information relevant to cutting a line in two parts */
	public static class CutInfo {
		double width;
		double height;
		String visibleString;
		public void clear() {
			width = 0;
			height = 0;
			visibleString = "";
		}
        }

	public static class Element {
		/** Width, pixels. */
		double width = 0;
		/** Returns the string that is displayed as a representation of this element.
		 * For example, <tt>&lt;sup&gt;th&lt;/sup&gt;</tt> would be represented by 
		 * <tt>"th"</tt>, and <tt>&lt;img src="ex.png" /&gt;</tt> by <tt>"*"</tt>. */
		public String visibleString() {
			return "";
		}
		/** Divides this into two elements, at a certain index of the visible string.
		 * Returns a new element containing the lower part; if it hasn't split anything,
		 * it does nothing and returns null. */
		public Element splitVisible(int where, boolean trim, boolean trimRestInitialNewline) {
			return null;
		}
	}

	/** A font-free bunch of characters. */
	public static class StringElement extends Element {
		public String s;

		/** Tags already opened and needing closing that are active at the beginning of this */
		public List openTags = new Vector();

		public StringElement(String s) {
			this.s = s;
		}
		public String visibleString() { return s;}
		/** Divides this into two elements, at a certain index of the visible string.
		 * Returns a new element containing the lower part; if it hasn't split anything,
		 * it does nothing and returns null. */
		public Element splitVisible(int where, boolean trim, boolean trimRestInitialNewline) {
			// A split at or past the end of the string leaves this element unchanged.
			if (where >= s.length()) return null;
			String rest = s.substring(where);
			s = s.substring(0,where);
			if (trim) {
				while (s.length()>0 && s.charAt(s.length()-1) == ' ')
					s = s.substring(0, s.length()-1);
				while (rest.length()>0 && rest.charAt(0) == ' ')
					rest = rest.substring(1);
			}
			// Drops one leading "\r", "\n" or "\r\n" from the tail so that the newline is not
			// shown again on the new line.
			if (trimRestInitialNewline) {
				if (rest.length()>0 && rest.startsWith("\r")) rest = rest.substring(1);
				if (rest.length()>0 && rest.startsWith("\n")) rest = rest.substring(1);
			}
			StringElement ret = new StringElement(rest);
			return ret;
		}
	}

	/** An opening tag with any arguments */
	public static class BeginTagElement extends Element {
		String tagName;
		boolean meaningful = false;
		/** Will this tag have, or already have an EndTagElement */
		boolean needsEnd = false;
		/** If it already has a needed EndTagElement, this is it */
		EndTagElement endTag = null;

		Map attributes = new HashMap();
		String styleChanges = null;
		
		public BeginTagElement(String tag) {
			tagName = tag;
			// Links are underlined and carry SVG link attributes. Tags other than a, br and img
			// are treated as not meaningful and need no end tag.
			if (tagName.compareToIgnoreCase("a")==0) {
				meaningful = true;
				needsEnd = true;
				styleChanges = "text-decoration: underline;";
				setAttribute("xlink:show", "other");
				setAttribute("visibility", "visible");
			} else if (tagName.compareToIgnoreCase("br")==0) {
				meaningful = true;
				needsEnd = false;
			} else if (tagName.compareToIgnoreCase("img")==0) {
				meaningful = true;
				needsEnd = false;
			}
		}
		public boolean isMeaningful() {
			return meaningful;
		}
		public void setAttribute(String attrib, String value) {
			attributes.put(attrib, value);
		}
		public String visibleString() {
			if (tagName.compareToIgnoreCase("br")==0) return "\n";
			else return super.visibleString();
		}
		public String codeString() {
			// The attribute order follows HashMap order, so it may not match the source.
			String ret = 	"<" + tagName;
			Iterator iter = attributes.keySet().iterator();
			while (iter.hasNext()) {
				Object key=iter.next(), value=attributes.get(key);
				ret +=" " + key.toString() + "=\"" + value.toString() + "\"";
			}
			return ret+">";
		}
	}

	public static class ImageTag extends BeginTagElement {
		double height = -1;
		URL source = null;
		String align = "bottom";
		
		boolean isValid = false;
		
		DataColumn.FileInfo fileInfo = null;
		public ImageTag(DataColumn.FileInfo fileInfo) {
			super("img");
			// A width or height of -1 means the attribute was not given.
			width = -1;
			this.fileInfo = fileInfo;
		}
		public String visibleString() {
			return "*";
		}

		/** Must check width, height, and source to see if this is an acceptable image,
		 * and set align. */
		public void calculate() {
			Iterator attribIter = attributes.keySet().iterator();
			String sourceS = null;
			while (attribIter.hasNext()) {
				String key = attribIter.next().toString();
				String value = attributes.get(key).toString();
				if (key.compareToIgnoreCase("width")==0) width = Util.parseLengthUnits(value, width);
				else if (key.compareToIgnoreCase("height")==0) height = Util.parseLengthUnits(value, height);
				else if (key.compareToIgnoreCase("src")==0) sourceS = value;
				else if (key.compareToIgnoreCase("align")==0) align = value;
			}
			source = FileUtils.getAbsoluteImageURL(sourceS, fileInfo);
			Dimension imgDims = null;
			if (source != null) {
				imgDims = Util.getImageDimensions(source);
			}
			// A missing dimension is worked out from the image's aspect ratio. For example, a
			// 200x100 image with width 50 gets height 25.
			if (height==-1 && width>0 && imgDims != null) {
				double pxWidth = imgDims.width ;
				double pxHeight = imgDims.height;
				height = pxHeight * width / pxWidth;
			} else if (width==-1 && height>0 && imgDims != null) {
				double pxWidth = imgDims.width;
				double pxHeight = imgDims.height;
				width = pxWidth * height/pxHeight;
			} else if (width==-1 && height==-1 && imgDims != null) {
				width = imgDims.width;
				height = imgDims.height;
			}
			// The image is invalid without a source or a positive size; calculate does not reset
			// width or height.
			if (width <= 0 || height <= 0 || source==null) isValid = false;
			else {
				computeAboveText(5); //just a guess
				isValid = true;
			}
		}

		/** Given the height of the tallest letter in the line of text, sets aboveText
		 * as the amount of this tag's graphics element above the baseline */
		public void computeAboveText(double ascent) {
			// Alignment names are compared without regard to case; any value other than middle or
			// top is treated as bottom.
			if (align.compareToIgnoreCase("middle")==0) {
				//the middle of the image at the middle of caps height, roughly (artifact of Java)
				aboveText = height/2; 
			} else if (align.compareToIgnoreCase("top")==0) {
				//the top of the img at the ascent line
				aboveText = ascent;
			} else {
				//bottom of image at the baseline
				aboveText = height;
			}
		}

		/** The amount of graphics in this element that is above the text baseline. */
		double aboveText;
	}

	/**
	 * Ends a tag; it has no visible text, so it takes up no characters when lines are cut.
	 */
	public static class EndTagElement extends Element {
		String tagName;
		public EndTagElement(String tag) {
			tagName = tag;
		}
		public String codeString() {
			return 	"</" + tagName + ">";
		}
	}
}
