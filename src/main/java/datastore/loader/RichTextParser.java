package datastore.loader;

import gui.RichText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Splits a label or popup into RichText elements: text, the begin and end tags of a, img and br
 * (with their attributes), and everything else as literal text. Malformed tags and tags with
 * other names stay literal text, so only a failure to read the stream throws.
 */
public class RichTextParser implements RichTextParserConstants {
	private InputStream in;
	private String text;
	private int pos;

	public RichTextParser(InputStream in) {
		this.in = in;
	}

	/** Appends the elements of the whole stream to rt; RichText pairs the tags afterwards. */
	public void parseRichText(RichText rt) throws ParseException {
		// RichText hands over the bytes of String.getBytes(), so the default charset decodes them.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads the whole stream first, because parseTag looks ahead across the text; the loop
			// ends when read returns -1 at the end.
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			text = new String(bytes.toByteArray(), Charset.defaultCharset());
		} catch (IOException e) {
			throw new ParseException("cannot read the rich text: " + e.getMessage());
		}

		StringBuilder literal = new StringBuilder();
		pos = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			int start = pos;
			// Only a '<' can start a tag; any other character is kept as literal text, one at a
			// time.
			RichText.Element tag = (c == '<') ? parseTag(rt) : null;
			if (tag == null) {
				// not a tag we keep: parseTag left pos after the text to keep literally
				if (c != '<')
					pos = start + 1;
				// Keeps the text from start to where parseTag left pos. That is a single '<' for a
				// malformed tag, and the whole tag for an unknown one, so "</x>" stays as written.
				literal.append(text, start, pos);
				continue;
			}
			// Pending literal text goes in first, so the elements keep the order of the source.
			if (literal.length() > 0) {
				rt.addElement(new RichText.StringElement(literal.toString()));
				literal.setLength(0);
			}
			rt.addElement(tag);
		}
		if (literal.length() > 0)
			rt.addElement(new RichText.StringElement(literal.toString()));
	}

	/**
	 * Reads the tag that starts at pos. Returns its element and leaves pos after the closing '>',
	 * or returns null for text that is no meaningful, well-formed tag; pos then points just after
	 * the text to keep literally (after the whole tag for an unknown but well-formed one).
	 */
	private RichText.Element parseTag(RichText rt) {
		int start = pos;
		int i = pos + 1;
		boolean end = false;
		if (i < text.length() && text.charAt(i) == '/') {
			end = true;
			i++;
		}
		int nameStart = i;
		while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == ':'
				|| text.charAt(i) == '_' || text.charAt(i) == '-'))
			i++;
		// A name must start with a letter, so in "a < 5" the '<' stays literal text.
		if (i == nameStart || !Character.isLetter(text.charAt(nameStart)))
			return malformed(start);
		// Lower-cased so that <BR> and <br> match.
		String name = text.substring(nameStart, i).toLowerCase();
		boolean meaningful = name.equals("a") || name.equals("br") || name.equals("img");

		if (end) {
			i = skipWhite(i);
			if (i >= text.length() || text.charAt(i) != '>')
				return malformed(start);
			pos = i + 1;
			if (!meaningful)
				return null;
			return new RichText.EndTagElement(name);
		}

		// getBeginTag may give an element specific to this name and file; when it gives null, a
		// plain begin tag holds the attributes.
		RichText.BeginTagElement tag = RichText.getBeginTag(name, rt.fileInfo);
		if (tag == null)
			tag = new RichText.BeginTagElement(name);
		while (true) {
			i = skipWhite(i);
			if (i >= text.length())
				return malformed(start);
			char c = text.charAt(i);
			if (c == '>') {
				i++;
				break;
			}
			// "/>" ends a self-closing tag like <br/>.
			if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '>') {
				i += 2;
				break;
			}
			int keyStart = i;
			// A key ends at whitespace or at any of = > / " ' <, so none of these can start one.
			while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "=>/\"'<".indexOf(text.charAt(i)) < 0)
				i++;
			if (i == keyStart)
				return malformed(start);
			String key = text.substring(keyStart, i);
			String value = "";
			int afterKey = skipWhite(i);
			// A key without '=' is stored with the empty value.
			if (afterKey < text.length() && text.charAt(afterKey) == '=') {
				i = skipWhite(afterKey + 1);
				if (i >= text.length())
					return malformed(start);
				char q = text.charAt(i);
				if (q == '"' || q == '\'') {
					// A quoted value may hold '>' and spaces; if the closing quote is missing, the
					// whole tag is malformed.
					int close = text.indexOf(q, i + 1);
					if (close < 0)
						return malformed(start);
					value = text.substring(i + 1, close);
					i = close + 1;
				} else {
					int valueStart = i;
					// An unquoted value ends only at whitespace or '>', so <a href=x/> gives the
					// value "x/".
					while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>')
						i++;
					value = text.substring(valueStart, i);
				}
			}
			tag.setAttribute(key, value);
		}
		pos = i;
		if (!tag.isMeaningful())
			return null;
		return tag;
	}

	private RichText.Element malformed(int start) {
		// Only the '<' is consumed, so the text after it is scanned again and can still hold tags.
		pos = start + 1;
		return null;
	}

	private int skipWhite(int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		return i;
	}
}
