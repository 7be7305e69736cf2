package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of text, as lower-case hex.
 */
public class MD5Hash {

  /**
   * @param text the text, hashed as UTF-8 bytes
   * @return the MD5 of the text as 32 lower-case hex digits
   */
  public static String getMD5(String text) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // every Java platform has MD5
      throw new IllegalStateException(e);
    }
    byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
    // 16 digest bytes at two hex digits each.
    StringBuilder sb = new StringBuilder(32);
    for (byte b : digest)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
