/*
 * Hashes the key with SHA-256 and writes each of the 32 digest bytes as two lowercase hex digits,
 * so every name is 64 characters long.
 */
package tv.tok.juventuschina.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a cache key (a table name, a URL) into a file name: the hex SHA-256 of its UTF-8 bytes,
 * safe on any file system and, in practice, unique per key.
 */
public class CacheKeys {

  public static String toFileName(String key) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
      StringBuilder name = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // The masks undo Java's signed bytes: byte -1 gives (b >> 4) & 0xf = 15 and b & 0xf = 15,
        // so "ff".
        name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return name.toString();
    } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
      // Every Java platform must provide SHA-256 and UTF-8, so this is not an expected path and
      // surfaces as an unchecked exception.
      throw new IllegalStateException(e);
    }
  }
}
