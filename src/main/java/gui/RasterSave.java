package gui;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGDocument;

/**
 * Writes an SVG document as a PNG or JPEG image of a given size, through Batik's transcoders.
 */
public class RasterSave {
	public static final int PNG = 1;
	public static final int JPEG = 2;

	/** The size and kind of the image to write. */
	public static class RasterSaveOptions {
		/** Size in pixels; a value of 0 or less takes the document's own size (keeping its aspect). */
		public int width = -1;
		public int height = -1;
		/** PNG or JPEG */
		public int type = PNG;
		/** JPEG quality, 0 to 1 */
		public float quality = 0.9f;

		public RasterSaveOptions() {
		}
	}

	/** PNG or JPEG after the file name's extension, or -1 when it names neither. */
	public static int getTypeForFile(String name) {
		String lc = name.toLowerCase();
		if (lc.endsWith(".png"))
			return PNG;
		if (lc.endsWith(".jpg") || lc.endsWith(".jpeg"))
			return JPEG;
		return -1;
	}

	/**
	 * Writes the document to a file. The file's extension (.png, .jpg, .jpeg) picks the kind;
	 * any other extension uses opts.type.
	 */
	public static void write(SVGDocument doc, File file, RasterSaveOptions opts) throws IOException, TranscoderException {
		// The extension wins over opts.type and is compared in lower case. "chart.JPG" is written
		// as JPEG even when opts.type is PNG.
		int type = getTypeForFile(file.getName());
		if (type < 0)
			type = opts.type;
		// The stream is closed even when transcoding throws, but whatever was written stays in the
		// file.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			write(doc, out, opts, type);
		} finally {
			out.close();
		}
	}

	/** Writes the document to a stream, as opts.type. */
	public static void write(SVGDocument doc, OutputStream out, RasterSaveOptions opts) throws TranscoderException {
		// A stream has no name to look at, so only opts.type decides the kind.
		write(doc, out, opts, opts.type);
	}

	protected static void write(SVGDocument doc, OutputStream out, RasterSaveOptions opts, int type) throws TranscoderException {
		ImageTranscoder t;
		if (type == JPEG) {
			t = new JPEGTranscoder();
			// Only JPEG takes the quality; PNG ignores opts.quality.
			t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, Float.valueOf(opts.quality));
		} else {
			t = new PNGTranscoder();
		}
		// Transparent areas come out white in both kinds.
		t.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
		// The chart header's logos are image files outside the document.
		t.addTranscodingHint(ImageTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.TRUE);
		if (opts.width > 0)
			t.addTranscodingHint(ImageTranscoder.KEY_WIDTH, Float.valueOf(opts.width));
		if (opts.height > 0)
			t.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, Float.valueOf(opts.height));
		// The transcoder builds its own rendering tree from the document; a copy keeps a document that a
		// canvas shows at the same time out of its way.
		Document copy = DOMUtilities.deepCloneDocument(doc, SVGDOMImplementation.getDOMImplementation());
		t.transcode(new TranscoderInput(copy), new TranscoderOutput(out));
	}
}
