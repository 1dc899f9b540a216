/*
 * Writes or reads a whole file in one call and always closes the stream in finally through
 * closeQuietly, which other code also uses to close streams that may be null.
 */
package tv.tok.juventuschina.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public class FileIo {

  public static void write(String text, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(text.getBytes("UTF-8"));
    } finally {
      closeQuietly(out);
    }
  }

  public static String read(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // read returns -1 only at the end, so a zero-byte read just goes around again.
      for (int n; (n = in.read(buf)) >= 0; ) {
        bytes.write(buf, 0, n);
      }
      // Decodes once at the end, so a multi-byte character split across two buffers stays whole.
      return bytes.toString("UTF-8");
    } finally {
      closeQuietly(in);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    // A null argument is allowed, for a stream whose open failed before it was assigned.
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
        // nothing to do
      }
    }
  }
}
