/*
 * Wraps a datafile in a password-encrypted form and reads it back. encrypt reads all of the
 * plaintext and encrypts it with an AES/CFB cipher from getCipher, whose key and IV come from
 * getKeyFromPasswordAndHash. For version-specific files, getProgramHash over the listed class
 * resources also goes into the key. encrypt then writes a text header holding a SHA-256 hash of
 * the ciphertext, followed by the raw ciphertext. Reading calls readEncryptedHeader first, which
 * consumes only the header, then decrypt on the same stream, which checks the hash, decrypts, and
 * accepts the result only if the loader parses it. Writer and reader must agree on password,
 * versionSpecific and hashFiles to derive the same key.
 */
package datastore;

import datastore.loader.Loader1;

import gui.UnicodeInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.Debug;

public class DatafileCrypto
{
	/**
	 * getProgramHash hashes these resources in this order, then their joined names, so adding,
	 * removing or reordering an entry changes the key of every version-specific file.
	 */
	public static final String[] hashFiles = {
		"datastore/AgeAgeColumn.class",
		"datastore/BlockSeriesMetaColumn.class",
		"datastore/CollisionAvoider.class",
		"datastore/Coloring.class",
		"datastore/DataColumn.class",
		"datastore/DatafileCrypto.class",
		"datastore/Datapoint.class",
		"datastore/Datastore.class",
		"datastore/EventColumn.class",
		"datastore/FaciesColumn.class",
		"datastore/FreehandColumn.class",
		"datastore/loader/Loader1.class",
		"datastore/MetaColumn.class",
		"datastore/PointColumn.class",
		"datastore/loader/RichTextParser.class",
		"datastore/RulerColumn.class",
		"datastore/SequenceColumn.class",
		"datastore/ZoneColumn.class"
	};

	/**
	 * encrypt writes the message and version fields from this, readEncryptedHeader fills it in,
	 * including integrityHash, and getCipher reads versionSpecific to decide whether the program
	 * hash joins the key.
	 */
	public static class HeaderInfo
	{
		public String message;
		public byte[] integrityHash = null;
		public boolean versionSpecific = false;
		public String versionSpecificVersion = "";
	}

	public static class KeyIV
	{
		public Key key;
		public byte[] iv;

		public KeyIV(Key key, byte[] iv)
		{
			this.key = key;
			this.iv = iv;
		}
	}

	public static final String[] decryptedHeaders = {
		"format version:",
		"date:",
		"age units:"
	};

	/**
	 * readEncryptedHeader returns null unless the first trimmed line equals this exactly.
	 */
	public static final String ENCRYPTED_MARKER_STRING = "TSCreator Encrypted Datafile";

	/**
	 * Returns null on success or an error message for cipher failures; IOException from reading or
	 * writing still propagates. Nothing reaches outStream before the cipher succeeds, so a failed
	 * encryption writes no output.
	 */
	public static String encrypt(OutputStream outStream, InputStream dataStream, String password, HeaderInfo header) throws IOException
	{
		OutputStreamWriter out = new OutputStreamWriter(outStream);

		////
		//// Read in the data from the datastream
		////

		byte[] b = dataStream.readAllBytes();
		int read = b.length;
		int totalRead = read;

		while (totalRead < b.length && dataStream.available() > 0)
		{
			read = dataStream.read(b, totalRead, b.length-totalRead);
			if (read == -1)
				break;
			totalRead += read;
		}
		if (totalRead != b.length)
			return "Entire datafile couldn't be read. Read " + totalRead 
			+ " of " + b.length + " bytes.";

		////
		//// Encrypt that data
		////

		try
		{
			Cipher cipher = getCipher(password, header, true);
			b = cipher.doFinal(b);
		}
		catch(IllegalBlockSizeException e)
		{
			return "No such padding";
		}
		catch(BadPaddingException e)
		{
			return "bad padding";
		}
		catch(NullPointerException e)
		{
			return "Null pointer exception during encryption.";
		}
		catch(Exception e)
		{
			String message = e.getMessage();
			if (message == null)
				message = "unknown error during encryption.";
			return message;
		}

		////
		//// Generate the hash of the encrypted data for integrity checking
		////

		MessageDigest md = getIntegrityHashFunction();
		// The hash covers the ciphertext, not the plaintext, so decrypt can detect damage before
		// trying the password.
		md.update(b);
		byte[] encryptedHash = md.digest();

		////
		//// Write out the header information
		////

		out.write(ENCRYPTED_MARKER_STRING + "\r\n");
		// SHA-256 gives 32 bytes, written as 64 hex digits.
		out.write("content hash:\t" + byteToHexString(encryptedHash) + "\r\n");
		// The message must stay on one line, since readHeaderLine splits at every newline and an
		// empty line ends the header.
		if (header.message != null && header.message.trim().length() > 0)
			out.write("message:\t" + header.message + "\r\n");

		if (header.versionSpecific)
			out.write("version specific:\t" + header.versionSpecificVersion + "\r\n");
		// This empty line ends the header for readEncryptedHeader; the ciphertext starts right
		// after it.
		out.write("\r\n");
		// The header is buffered in the writer; flushing before writing raw bytes to outStream
		// keeps the header ahead of the ciphertext.
		out.flush();

		////
		//// Write out the actual encrypted data held in b
		////

		outStream.write(b);
		return null;
	}

	/**
	 * The IV is derived from the password rather than chosen at random, so the same password, flag
	 * and plaintext always give the same ciphertext.
	 */
	public static Cipher getCipher(String password, HeaderInfo header, boolean encrypt) throws Exception
	{
		byte[] progHash = null;

		if (header.versionSpecific)
			progHash = getProgramHash();

		////
		//// Convert the password to an AES key
		////

		KeyIV keyIv = getKeyFromPasswordAndHash(password, progHash);

		////
		//// Create a cipher object for encryption or decryption
		////

		try
		{
			Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5Padding");
			IvParameterSpec ips = new IvParameterSpec(keyIv.iv);

			if (encrypt)
				cipher.init(Cipher.ENCRYPT_MODE, keyIv.key, ips);
			else
				cipher.init(Cipher.DECRYPT_MODE, keyIv.key, ips);

			return cipher;
		}
		catch(NoSuchPaddingException e)
		{
			throw new Exception("No such padding");
		}
		catch(InvalidKeyException e)
		{
			throw new Exception("Invalid key");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new Exception("AES not available");
		}
	}

	public static MessageDigest getIntegrityHashFunction()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch(NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * A missing hash (null) or a length mismatch fails, so a header without a content hash never
	 * verifies.
	 */
	public static boolean verifyHash(byte[] hash1, byte[] hash2)
	{
		if (hash1 == null || hash2 == null || hash1.length != hash2.length)
			return false;

		for (int i=0; i<hash1.length; i++)
			if (hash1[i] != hash2[i])
				return false;

		return true;
	}

	/** Two hex digits a byte, so leading zero bytes are kept */
	public static String byteToHexString(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<b.length; i++)
			sb.append(String.format("%02x", b[i]));
		return sb.toString();
	}

	/** Reads two hex digits a byte, as byteToHexString writes them */
	public static byte[] hexStringToByte(String s)
	{
		// Example: "0001" gives toByteArray [01], copied right-aligned into two bytes as [00 01];
		// "ff" gives [00 ff], and only its last byte is copied into the one-byte result, dropping
		// the sign byte.
		BigInteger bi = new BigInteger(s, 16);
		byte[] v = bi.toByteArray();
		byte[] b = new byte[s.length() / 2];
		int n = Math.min(v.length, b.length);
		System.arraycopy(v, v.length-n, b, b.length-n, n);
		return b;
	}

	/**
	 * On a missing algorithm or read error it returns null, and the key is then derived from the
	 * password alone.
	 */
	protected static byte[] getProgramHash() 
	{
		Vector streams = new Vector();
		String fileList = "";

		for (int i=0; i<hashFiles.length; i++)
		{
			InputStream fis = DatafileCrypto.class.getResourceAsStream("/" + hashFiles[i]);
			streams.add(fis);	
			fileList += hashFiles[i];
		}

		try{
			streams.add(new ByteArrayInputStream(fileList.getBytes("UTF8")));
		}
		catch(UnsupportedEncodingException e){}

		Enumeration streamEnum = new IteratorEnumeration(streams.iterator());
		SequenceInputStream hashStream = new SequenceInputStream(streamEnum);

		try
		{
			MessageDigest m = MessageDigest.getInstance("SHA-256");
			DigestInputStream dis = new DigestInputStream(hashStream, m);

			byte[] b = new byte[10240];
			// DigestInputStream updates m as bytes pass through, so reading to the end is all that
			// is needed; the buffer contents are discarded.
			while (dis.read(b) != -1)
				; //Just using this because of the live hash calculation

			byte[] hash = m.digest();
			return hash;
		}
		catch(NoSuchAlgorithmException e)
		{
			return null;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * SequenceInputStream takes an Enumeration, so this adapts the Vector's iterator.
	 */
	public static class IteratorEnumeration implements Enumeration
	{
		Iterator iter;
		public IteratorEnumeration(Iterator iterator)
		{
			iter = iterator;
		}

		public boolean hasMoreElements(){ return iter.hasNext(); }
		public Object nextElement() { return iter.next(); }
	}

	/**
	 * Hash = SHA-256(extraHash followed by the password bytes), then rehashed 1024 more times;
	 * returns null if UTF-8 or SHA-256 is unavailable.
	 */
	public static KeyIV getKeyFromPasswordAndHash(String password, byte[] extraHash)
	{
		byte[] pass = null;

		try{
			if (password == null || password.length() == 0)
			{
				// A null and an empty password both become one zero byte, so they derive the same
				// key.
				pass = new byte[1];
				pass[0] = 0; // Ensure that it's not blank
			}
			else
				pass = password.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			return null;
		}

		try
		{
			MessageDigest m = MessageDigest.getInstance("SHA-256");

			if (extraHash != null)
				m.update(extraHash);

			byte[] hash = m.digest(pass);

			// Do an extra 1024 rounds of SHA-256 on the hash
			for (int i=0; i<1024; i++)
			{
				m.reset();
				hash = m.digest(hash);
			}

			// The 32-byte hash splits into an AES-128 key from bytes 0–15 and an IV from bytes
			// 16–31.
			byte[] key = new byte[16]; 
			byte[] iv = new byte[16]; 

			// First half of the hash is the key, second half the IV
			for (int i=0; i<32; i++)
			{
				if (i<16)
					key[i] = hash[i];
				else
					iv[i-16] = hash[i];
			}

			return new KeyIV(new SecretKeySpec(key, "AES"), iv);
		}
		catch(NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * Returns null if the marker is absent or reading fails; otherwise it stops at the first empty
	 * line or end of stream.
	 */
	public static HeaderInfo readEncryptedHeader(InputStream file)
	{
		HeaderInfo header = new HeaderInfo();

		// Reads the header byte by byte, so the ciphertext after it stays in the stream
		try
		{
			String line = readHeaderLine(file);

			if (line == null || line.compareTo(ENCRYPTED_MARKER_STRING) != 0)
				return null;

			line = readHeaderLine(file);
			while (line != null && line.length() > 0)
			{
				// Titles are matched case-insensitively, unknown titles are ignored, and a
				// repeated title overwrites the earlier value.
				String[] split = splitHeaderLine(line);

				if (split[0].compareToIgnoreCase("message:") == 0)
					header.message = split[1];

				if (split[0].compareToIgnoreCase("content hash:") == 0)
					header.integrityHash = hexStringToByte(split[1]);

				if (split[0].compareToIgnoreCase("version specific:") == 0)
				{
					header.versionSpecific = true;
					if (split.length > 1)
						header.versionSpecificVersion = split[1];
				}

				line = readHeaderLine(file);
			}
			
			return header;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/** One trimmed line of the header in the platform charset the writer used, or null at the end */
	protected static String readHeaderLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// The '\r' of a CRLF ending is kept here and then removed by trim, so CRLF and LF endings
		// both work.
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		// A last line without a newline is still returned; null comes only when nothing at all was
		// read.
		if (c == -1 && line.size() == 0)
			return null;
		return line.toString().trim();
	}

	/**
	 * Returns true only if loadData(null, null) completes on the whole stream; any exception means
	 * false, and the stream is consumed either way.
	 */
	public static boolean isDecryptedFile(InputStream input) 
	{
		try{
			// The stream counts as decrypted if the loader can parse it

			String enc = null;
			UnicodeInputStream uin = new UnicodeInputStream(input, enc);
			enc = uin.getEncoding();
			Debug.print("Encoding = " + enc);
			// When getEncoding reports none, UTF-8 is used.
			if (enc == null)
			{
				Debug.print("Encoding is null, defaulting to UTF-8");
				enc = "UTF-8";
			}
			new Loader1(uin, enc).loadData(null, null);
			return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * Reads the ciphertext left in the stream after readEncryptedHeader, checks its content hash
	 * and decrypts it. A wrong password gives an exception that says so.
	 */
	public static byte[] decrypt(InputStream in, String password, HeaderInfo header) throws Exception
	{
		byte[] b = in.readAllBytes();
		// Checking the hash first lets damage be reported apart from a wrong password.
		if (!verifyHash(getIntegrityHashFunction().digest(b), header.integrityHash))
			throw new Exception("The encrypted datapack is damaged: its content hash does not match.");

		Cipher cipher = getCipher(password, header, false);
		try
		{
			b = cipher.doFinal(b);
		}
		catch(GeneralSecurityException e)
		{
			// With a wrong key, a padding error is folded into the wrong-password message below.
			// Decryption may also succeed and yield garbage, which the parse check then rejects.
			b = null;
		}
		if (b == null || !isDecryptedFile(new ByteArrayInputStream(b)))
			throw new Exception("Wrong password: the encrypted datapack cannot be read with it."
				+ (header.versionSpecific ? " It opens only in version " + header.versionSpecificVersion + " of the program." : ""));
		return b;
	}

	/**
	 * Example: "message:\thello" gives ["message:", "hello"], "version specific:\t" gives
	 * ["version specific:", null], and a line without a tab gives [line, null].
	 */
	protected static String[] splitHeaderLine(String line)
	{
		// ret[0] is the title, ret[1] is the data
		String[] ret = {line, null};

		int tabPos = line.indexOf((int)'\t');
		if (tabPos < 0)
			return ret;

		ret[0] = line.substring(0, tabPos);

		if (tabPos+1 < line.length())
			ret[1] = line.substring(tabPos+1);

		return ret;
	}
}
