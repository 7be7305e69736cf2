package gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An InputStream that skips a byte-order mark at its start and tells the encoding the mark names.
 * Nothing is read until getEncoding() or a read is called.
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream in;
	private final String defaultEncoding;
	private String encoding = null;
	private boolean checked = false;

	/**
	 * @param in the stream to read
	 * @param defaultEncoding the encoding to report when there is no byte-order mark (may be null)
	 */
	public UnicodeInputStream(InputStream in, String defaultEncoding) {
		// The pushback buffer must hold all 4 bytes the mark check can read.
		this.in = new PushbackInputStream(in, 4);
		this.defaultEncoding = defaultEncoding;
	}

	/**
	 * @return the encoding the byte-order mark names, or else the default encoding
	 */
	public String getEncoding() {
		checkBOM();
		return encoding;
	}

	/**
	 * Reads up to 4 bytes, consumes a byte-order mark among them and pushes the rest back.
	 */
	private void checkBOM() {
		if (checked)
			return;
		// Set before reading so a failed check is never retried.
		checked = true;

		byte[] b = new byte[4];
		int n = 0;
		try {
			// A single read may return fewer bytes than asked, so keep reading until 4 bytes
			// arrive or the stream ends.
			while (n < 4) {
				int r = in.read(b, n, 4 - n);
				if (r < 0)
					break;
				n += r;
			}
		} catch (IOException e) {
			// the reads that follow meet the same failure
		}

		int bomLength;
		// Four-byte marks are tested first: FF FE 00 00 also starts with the UTF-16LE mark, so
		// moving the UTF-16 tests up would report UTF-16LE.
		if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xff) == 0xFE && (b[3] & 0xff) == 0xFF) {
			encoding = "UTF-32BE";
			bomLength = 4;
		} else if (n >= 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE && b[2] == 0 && b[3] == 0) {
			encoding = "UTF-32LE";
			bomLength = 4;
		} else if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		} else {
			encoding = defaultEncoding;
			bomLength = 0;
		}

		// For EF BB BF 41, n is 4 and bomLength is 3, so only 41 is pushed back.
		if (n > bomLength) {
			try {
				in.unread(b, bomLength, n - bomLength);
			} catch (IOException e) {
				// cannot happen: the pushback buffer holds 4 bytes and is empty here
			}
		}
	}

	@Override
	public int read() throws IOException {
		checkBOM();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkBOM();
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		checkBOM();
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
