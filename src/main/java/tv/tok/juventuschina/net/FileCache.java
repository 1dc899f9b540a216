/*
 * Stores byte streams on disk under the app cache directory, one "cache-" file per key. Each file
 * starts with a prefix: a creation timestamp, a header count and UTF header name/value pairs. The
 * body follows the prefix. A writer gets a stream onto a randomly named "temp-" file; its close()
 * moves that file over the old cache file under the shared lock and updates a running byte total.
 * A reader gets an Entry whose stream is left just past the prefix. When the total passes the
 * limit, a background thread deletes the least recently modified files until the total drops to
 * three quarters of the limit, passing over files still in use and the file just written.
 */
package tv.tok.juventuschina.net;

import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.util.CacheKeys;

@SuppressWarnings("unused")
class FileCache {
  /**
   * An opened cache file with its parsed timestamp and headers, and a stream positioned at the
   * first body byte that is left open for the caller.
   */
  class Entry {
    private String key;
    private File file;
    private long created;
    private long modified;
    private Map<String, String> headers;
    private InputStream stream;

    /**
     * Comes from the file's timestamp when opened or from touch(); HttpClient measures the
     * freshness and staleness of a copy against it.
     */
    long getModified () {
      return this.modified;
    }

    Map<String, String> getHeaders () {
      return this.headers;
    }

    InputStream getStream () {
      return this.stream;
    }

    /**
     * Moves both the in-memory time and the file timestamp to now, so freshness counts from here
     * and the trimmer's oldest-first order treats the file as newly used.
     */
    void touch () {
      this.modified = System.currentTimeMillis();
      this.file.setLastModified(this.modified);
    }

    /**
     * When the Entry is collected, its file leaves the in-use list and becomes deletable again;
     * List.remove drops one occurrence, matching the single add made by open.
     */
    @Override
    protected void finalize () throws Throwable {
      super.finalize();
      synchronized (lock) {
        if (this.file != null) {
          entriesInUse.remove(this.file);
        }
      }
    }
  }

  /**
   * Guards currentSize, entriesInUse, cleanerThread and the delete/rename steps that change which
   * cache files exist.
   */
  private final Object lock = new Object();
  private volatile File directory;
  private volatile long maxSize;
  /**
   * Starts from the cache- files found at construction, is raised on each commit and is lowered on
   * each delete.
   */
  private volatile long currentSize;
  /**
   * Non-null while a trim thread runs, so that at most one runs at a time.
   */
  private volatile Thread cleanerThread;
  /**
   * Filled by open and emptied by Entry finalization; the same file appears once for each open of
   * it.
   */
  private volatile List<File> entriesInUse;

  FileCache (Context context, String name, long maxSize) {
    this.directory = new File(context.getCacheDir(), name);
    this.maxSize = maxSize;
    this.currentSize = 0;
    this.cleanerThread = null;
    this.entriesInUse = new ArrayList<>();

    // A new directory starts empty; otherwise the existing cache- files are summed so the limit
    // covers what earlier runs left. temp- files are not counted.
    if (!this.directory.exists()) {
      this.directory.mkdirs();
    }
    else {
      File[] cacheFiles = this.directory.listFiles(new FileFilter() {
        @Override
        public boolean accept (File file) {
          return file.isFile() && file.getName().startsWith("cache-");
        }
      });
      if (cacheFiles != null) {
        for (File file : cacheFiles) {
          this.currentSize += file.length();
        }
      }
    }
  }

  /**
   * Nothing becomes visible to open until close() renames the temp file over the cache- file. The
   * prefix is written before this returns, so callers write only the body.
   */
  OutputStream openForWrite (String key, Map<String, String> headers) throws IOException {
    final File cacheFile = new File(this.directory, "cache-" + CacheKeys.toFileName(key));
    // A fresh random name per call lets two writers of one key proceed side by side; whichever
    // closes last replaces the other.
    final File tempFile = new File(this.directory, "temp-" + UUID.randomUUID().toString().replaceAll("-", ""));
    FileOutputStream output = null;
    try {
      output = new FileOutputStream(tempFile) {
        // Makes a repeated close() a no-op so the length is not added twice.
        private volatile boolean closed = false;
        @Override
        public void close () throws IOException {
          if (!this.closed) {
            this.closed = true;
            super.close();
            synchronized (lock) {
              // The old length leaves the total before the new one is added, so replacing a
              // 100-byte file with a 150-byte one raises currentSize by 50.
              if (cacheFile.exists()) {
                currentSize -= cacheFile.length();
                cacheFile.delete();
              }
              currentSize += tempFile.length();
              tempFile.renameTo(cacheFile);
              // The new file is passed as skip so that any trim it starts cannot delete it.
              trim(cacheFile);
            }
          }
        }
      };
      // DataOutputStream adds no buffer, so the prefix reaches the file stream at once and the
      // caller's body bytes follow it in order.
      DataOutputStream dos = new DataOutputStream(output);
      dos.writeLong(System.currentTimeMillis());
      // readEntry always reads a count, so no headers are written as a count of 0.
      dos.writeInt(headers != null ? headers.size() : 0);
      if (headers != null) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          // writeUTF throws UTFDataFormatException when an encoded string exceeds 65535 bytes,
          // which lands in the catch below.
          dos.writeUTF(entry.getKey());
          dos.writeUTF(entry.getValue());
        }
      }
    } catch (IOException ioe) {
      if (output != null) {
        try { output.close(); } catch (Throwable ignored) {}
        // close() committed the partial file: it is no entry.
        remove(key);
      }
      throw ioe;
    }
    return output;
  }

  /**
   * Returns null when no file exists for the key. Otherwise the file is listed as in use before
   * reading, so a concurrent trim passes over it. If parsing fails, the stream is closed and the
   * exception propagates; the half-built Entry still removes the file from the list when it is
   * finalized.
   */
  Entry open (String key) throws IOException {
    Entry cacheEntry = null;
    File file = new File(this.directory, "cache-" + CacheKeys.toFileName(key));
    synchronized (lock) {
      if (file.exists()) {
        this.entriesInUse.add(file);
        FileInputStream input = null;
        cacheEntry = new Entry();
        cacheEntry.key = key;
        cacheEntry.file = file;
        // Age comes from the file timestamp rather than the stored creation time, so touch() can
        // refresh it.
        cacheEntry.modified = file.lastModified();
        try {
          input = new FileInputStream(file);
          readEntry(cacheEntry, input);
        } catch (IOException ioe) {
          if (input != null) {
            try { input.close(); } catch (Throwable ignored) {}
          }
          throw ioe;
        }
      }
    }
    return cacheEntry;
  }

  /**
   * Reads an 8-byte timestamp, a 4-byte count, then count UTF name/value pairs. Negative values
   * reject the file, and a truncated prefix ends in EOFException. The Entry fields are set only
   * after the whole prefix has parsed.
   */
  private void readEntry (Entry entry, InputStream input) throws IOException {
    DataInputStream dis = new DataInputStream(input);
    long created = dis.readLong();
    if (created < 0) {
      throw new IOException("invalid timestamp value in cache file");
    }
    Map<String, String> headers;
    int headersCount = dis.readInt();
    if (headersCount < 0) {
      throw new IOException("invalid headers counter value in cache file");
    }
    headers = new HashMap<>();
    for (int i = 0; i < headersCount; i++) {
      String name = dis.readUTF();
      String value = dis.readUTF();
      headers.put(name, value);
    }
    entry.created = created;
    entry.headers = headers;
    // The raw input is kept rather than dis; DataInputStream does not buffer, so input sits
    // exactly at the first body byte.
    entry.stream = input;
  }

  /**
   * Subtracts the file's length before deleting it; a key with no file is a no-op.
   */
  void remove (String key) {
    final File cacheFile = new File(this.directory, "cache-" + CacheKeys.toFileName(key));
    synchronized (lock) {
      if (cacheFile.exists()) {
        this.currentSize -= cacheFile.length();
        cacheFile.delete();
      }
    }
  }

  /**
   * Returns at once; the deletion work runs on its own thread, and only when the total is over the
   * limit and no cleaner is running.
   */
  private void trim (final File skip) {
    synchronized (lock) {
      if ((this.currentSize > this.maxSize) && (this.cleanerThread == null)) {
        AppLog.debug("JC.FileCache", "CHECK CACHE SIZE");
        this.cleanerThread = new Thread(new Runnable() {
          @Override
          public void run () {
            long time = SystemClock.elapsedRealtime();
            File[] cacheFiles = FileCache.this.directory.listFiles(new FileFilter() {
              @Override
              public boolean accept (File file) {
                return file.isFile() && file.getName().startsWith("cache-");
              }
            });
            if (cacheFiles != null) {
              // sort files from the oldest to the newest
              for (int i = 0, j, l; i < cacheFiles.length - 1; i++) {
                l = i;
                for (j = i + 1; j < cacheFiles.length; j++) {
                  if (cacheFiles[j].lastModified() < cacheFiles[l].lastModified()) {
                    l = j;
                  }
                }
                if (l != i) {
                  File file = cacheFiles[i];
                  cacheFiles[i] = cacheFiles[l];
                  cacheFiles[l] = file;
                }
              }
              int count = 0;
              long length = 0;
              long old = FileCache.this.currentSize;
              // The loop stops once the total is at or below 75% of the limit; with a 30 MiB limit
              // that is 22.5 MiB.
              for (int i = 0; i < cacheFiles.length; i++) {
                File cacheFile = cacheFiles[i];
                synchronized (FileCache.this.lock) {
                  if (FileCache.this.entriesInUse.contains(cacheFile)) {
                    continue;
                  }
                }
                if ((skip != null) && skip.equals(cacheFile)) {
                  continue;
                }
                // The length is read before deleting, because a deleted file reports a length of
                // 0.
                length = cacheFile.length();
                if (cacheFile.delete()) {
                  count++;
                  synchronized (FileCache.this.lock) {
                    FileCache.this.currentSize -= length;
                  }
                  if (FileCache.this.currentSize <= FileCache.this.maxSize * .75f) {
                    break;
                  }
                }
              }
              AppLog.debug("JC.FileCache", "CACHE CLEANED IN " + (SystemClock.elapsedRealtime() - time) + " MS; " +
                  cacheFiles.length + " FILES INSPECTED; " +
                  count + " FILES DELETED; " +
                  (old - FileCache.this.currentSize) + " BYTES ERASED.");
            }
            // Cleared under the lock so the next trim call can start a new cleaner.
            synchronized (FileCache.this.lock) {
              FileCache.this.cleanerThread = null;
            }
          }
        });
        this.cleanerThread.start();
      }
    }
  }

}
