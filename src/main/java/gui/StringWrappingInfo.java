package gui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A piece of rich text laid out in lines with a font and an orientation. It starts as one line;
 * wrap (or rewrap) breaks it at the original line breaks and then to a width, and
 * useOriginalLineBreaks breaks it at the original line breaks only. scale changes the font size
 * and keeps the line breaks.
 *
 * Orientation 1 is horizontal; 4 is vertical (the text is turned a quarter turn), so the page
 * width is the sum of the line heights and the page height the longest line. Vertical text is
 * only broken at the original line breaks.
 */
public class StringWrappingInfo {
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 4;

	protected static final int NOT_WRAPPED = 0;
	protected static final int ORIGINAL_BREAKS = 1;
	protected static final int WRAPPED = 2;

	/** The text and its current lines. */
	public RichText s;
	/** The font, a private copy once the text has been scaled. */
	public TSCFont font;
	public int orientation;
	/** False when the last wrap had to break a line inside a word. */
	public boolean cleanBreaks = true;
	/** Per line: height (ascent, with leading after the first line, plus descent). */
	public double[] lineHeights = new double[0];
	/** Per line: descent below the baseline. */
	public double[] descents = new double[0];
	/** Per line: width of the text along the line. */
	public double[] lineWidths = new double[0];

	protected Graphics g;
	protected FontMetrics fm;
	protected int mode = NOT_WRAPPED;
	protected double wrapWidth = -1;
	/** The product of all scale factors; images are scaled by it again after each rewrap. */
	protected double imageScale = 1;
	protected double width = 0;
	protected double height = 0;

	private static Graphics2D measuringGraphics = null;

	public StringWrappingInfo(Graphics g, RichText text, TSCFont font, int orientation) {
		// Without a Graphics, text is measured on the shared graphics of a 1x1 image.
		this.g = (g != null) ? g : getMeasuringGraphics();
		this.s = (text != null) ? text : new RichText("", false, null);
		this.font = (font != null) ? font : new TSCFont(null, 0, TSCFont.DEFAULT_SIZE, null);
		this.orientation = orientation;
		// A fresh RichText holds one line, so parsing it again is not needed.
		layout(s.getNumLines() != 1);
	}

	/** A copy with its own RichText, laid out the same way. */
	public StringWrappingInfo(StringWrappingInfo other) {
		this.g = other.g;
		this.s = new RichText(other.s);
		this.font = other.font;
		this.orientation = other.orientation;
		this.mode = other.mode;
		this.wrapWidth = other.wrapWidth;
		this.imageScale = other.imageScale;
		// The copied RichText already holds the lines of the original, so it is not restored from
		// its source.
		layout(false);
	}

	/** Breaks the text at its line breaks and then wherever a line is wider than width. */
	public void wrap(double width) {
		mode = WRAPPED;
		wrapWidth = width;
		layout(true);
	}

	/** Lays the text out again from its source and wraps it to the new width. */
	public void rewrap(double width) {
		wrap(width);
	}

	/** Breaks the text at its own newlines and <br> tags only. */
	public void useOriginalLineBreaks() {
		mode = ORIGINAL_BREAKS;
		layout(true);
	}

	/** Multiplies the font size (and image sizes) by factor, keeping the line breaks. */
	public void scale(double factor) {
		// The test is written negated so that NaN is rejected along with zero and negative
		// factors; infinite factors are rejected too. In all these cases nothing changes.
		if (!(factor > 0) || Double.isInfinite(factor)) return;
		// The font is copied before it is resized because TSCFont objects are shared, and resizing
		// the shared one would change every other text that uses it.
		font = new TSCFont(font);
		font.setSize(font.getSize() * factor);
		// Factors multiply: scale(2) followed by scale(1.5) leaves imageScale at 3. layout applies
		// this product again after restoring the lines.
		imageScale *= factor;
		// The metrics must be fetched after setSize, which drops the cached AWT font, so the new
		// bounds are measured at the new size.
		fm = g.getFontMetrics(font.getFont());
		for (int i = 0; i < s.getNumLines(); i++) {
			RichText.Line l = s.getLine(i);
			l.scaleNonText(factor);
			// Every line but the first is measured with leading.
			l.calculateBounds(fm, g, i != 0);
		}
		measure();
	}

	/** Switches between horizontal and vertical and lays the text out again. */
	public void flipOrientation() {
		orientation = (orientation == VERTICAL) ? HORIZONTAL : VERTICAL;
		layout(true);
	}

	/** Width on the page. */
	public double getWidth() {
		return width;
	}

	/** Height on the page. */
	public double getHeight() {
		return height;
	}

	public int getNumLines() {
		return s.getNumLines();
	}

	/** The height of one line of text in the current font. */
	public double getFontHeight() {
		return fm.getHeight();
	}

	public FontMetrics getFontMetrics() {
		return fm;
	}

	public TSCFont getFont() {
		return font;
	}

	/** Lays the text out for the current mode, font and orientation. */
	protected void layout(boolean restore) {
		fm = g.getFontMetrics(font.getFont());
		// restore takes the lines back to the source text. That is why imageScale is applied to
		// every line again below.
		if (restore) s.restore();
		cleanBreaks = true;
		for (int i = 0; i < s.getNumLines(); i++) {
			RichText.Line l = s.getLine(i);
			if (imageScale != 1) l.scaleNonText(imageScale);
			l.calculateBounds(fm, g, i != 0);
		}
		if (mode != NOT_WRAPPED)
			s.splitOnNewlines(Double.MAX_VALUE, fm, g);
		// Vertical text is never broken to a width.
		if (mode == WRAPPED && orientation != VERTICAL)
			breakLines(wrapWidth);
		measure();
	}

	/** Splits every line that is wider than w, at the last word break that fits. */
	protected void breakLines(double w) {
		RichText.CutInfo first = new RichText.CutInfo();
		RichText.CutInfo second = new RichText.CutInfo();
		// The bound is read again on every pass, so any lines a split adds are checked in turn.
		for (int i = 0; i < s.getNumLines(); i++) {
			RichText.Line l = s.getLine(i);
			if (l.width <= w) continue;
			String vis = l.getVisibleString();
			// A line of one visible character cannot be split.
			if (vis.length() <= 1) continue;
			int cut = -1;
			for (int b = RichText.getBreak(vis, 0); b >= 0 && b < vis.length(); b = RichText.getBreak(vis, b + 1)) {
				// A break at 0 would leave an empty first line.
				if (b == 0) continue;
				l.getCutInfo(b, first, second, fm, g);
				// The search stops at the first break that no longer fits. It relies on the width
				// of the first part growing with b.
				if (first.width <= w) cut = b;
				else break;
			}
			if (cut < 0) {
				// No word fits: the line is broken inside the word, after as many characters as
				// fit (at least one).
				cut = 1;
				// This starts at 2 because cut = 1 already keeps at least one character on the
				// line, so every split makes progress.
				for (int c = 2; c < vis.length(); c++) {
					l.getCutInfo(c, first, second, fm, g);
					if (first.width <= w) cut = c;
					else break;
				}
				cleanBreaks = false;
			}
			// Nothing but spaces would move to the next line.
			if (vis.substring(cut).trim().length() == 0) continue;
			l.splitVisibleLine(cut, true, i == 0, fm, g);
		}
	}

	/** Fills the per-line arrays and the page width and height. */
	protected void measure() {
		int n = s.getNumLines();
		lineHeights = new double[n];
		descents = new double[n];
		lineWidths = new double[n];
		double maxWidth = 0;
		double sumHeight = 0;
		// Text with no source is empty and takes no room.
		boolean empty = s.getSourceText().length() == 0;
		for (int i = 0; i < n && !empty; i++) {
			RichText.Line l = s.getLine(i);
			lineHeights[i] = l.getHeight();
			descents[i] = l.descent;
			lineWidths[i] = l.width;
			maxWidth = Math.max(maxWidth, l.width);
			sumHeight += lineHeights[i];
		}
		if (orientation == VERTICAL) {
			width = sumHeight;
			height = maxWidth;
		} else {
			width = maxWidth;
			height = sumHeight;
		}
	}

	/** A Graphics for measuring text when the caller has none. */
	protected static synchronized Graphics2D getMeasuringGraphics() {
		if (measuringGraphics == null) {
			measuringGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			// Fractional metrics keep fractional font sizes from being rounded when text is
			// measured.
			measuringGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		}
		return measuringGraphics;
	}
}
