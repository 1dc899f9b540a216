/*
 * Stores Cacheable objects as JSON text files in an "lsdata" folder under the app cache directory,
 * one file per key. Saving never throws; failures are logged and the old file, if any, stays.
 * Loading returns null when the file is absent or cannot be parsed, and a file that fails is
 * deleted so the next load does not fail on it again. pruneOldEntries removes files by age.
 */
package tv.tok.juventuschina.lightstreamer;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.util.CacheKeys;
import tv.tok.juventuschina.util.FileIo;

class LightstreamerCache {

  static void saveEntry(Context context, String key, Cacheable entry) {
    // The folder is created on every save because the system may clear the cache directory at any
    // time.
    File file = cacheFile(context, key);
    //noinspection ResultOfMethodCallIgnored
    file.getParentFile().mkdirs();

    try {
      JSONObject json = new JSONObject();
      entry.writeToJson(json);
      // The whole object is serialized before writing, so a writeToJson failure leaves the
      // previous file untouched.
      FileIo.write(json.toString(), file);
    } catch (Exception he) {
      AppLog.error("JC.LSCache", "unable to save cache entry", he);
    }
  }


  /**
   * Writes a top-level JSON array, so it must be read back with loadEntries, not loadEntry.
   */
  static void saveEntries(Context context, String key, Cacheable[] entries) {
    File file = cacheFile(context, key);
    //noinspection ResultOfMethodCallIgnored
    file.getParentFile().mkdirs();

    try {
      JSONArray jsonEntries = new JSONArray();

      for (Cacheable entry : entries) {
        JSONObject json = new JSONObject();
        entry.writeToJson(json);
        jsonEntries.put(json);
      }

      FileIo.write(jsonEntries.toString(), file);
    } catch (Exception he) {
      AppLog.error("JC.LSCache", "unable to save cache entry", he);
    }
  }


  static <T extends Cacheable> T loadEntry(Context context, String key, Class<T> entryClass) {
    T entry = null;

    File file = cacheFile(context, key);
    if (file.exists()) {
      try {
        JSONObject json = new JSONObject(FileIo.read(file));

        @SuppressWarnings("unchecked")
        Cacheable.CacheableCreator<T> creator = Cacheable.CacheableCreator.creatorFor(entryClass);

        // For classes that check a version, a file stamped with another version throws here and is
        // deleted below.
        entry = creator.create(json);
      } catch (Exception he) {
        AppLog.error("JC.LSCache", "unable to load cache entry", he);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
    }
    return entry;
  }


  static <T extends Cacheable> T[] loadEntries(Context context, String key, Class<T> entriesClass) {
    T[] entries = null;

    File file = cacheFile(context, key);
    if (file.exists()) {
      try {
        @SuppressWarnings("unchecked")
        Cacheable.CacheableCreator<T> creator = Cacheable.CacheableCreator.creatorFor(entriesClass);

        JSONArray jsonEntries = new JSONArray(FileIo.read(file));
        int count = jsonEntries.length();

        entries = creator.createArray(count);

        for (int ind = 0; ind < count; ind++) {
          JSONObject json = jsonEntries.getJSONObject(ind);
          entries[ind] = creator.create(json);
        }
      } catch (Exception he) {
        AppLog.error("JC.LSCache", "unable to load cache entry", he);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        // Discards a partly filled array so callers see either every entry or null.
        entries = null;
      }
    }
    return entries;
  }


  static void pruneOldEntries(Context context) {
    File dir = cacheDir(context);
    if (dir.exists()) {
      File[] files = dir.listFiles();
      // listFiles returns null when the folder cannot be listed, which is skipped like an empty
      // folder.
      if (files != null && files.length > 0) {
        long now = System.currentTimeMillis();

        for (File file : files) {
          long lastModified = file.lastModified();
          // A lastModified of 0 means the time is unknown, so such files are kept.
          if (lastModified > 0) {
            // 2592000000 ms is 30 × 24 × 60 × 60 × 1000.
            if (now - lastModified > 2592000000L) {  // delete if older than 30 days
              //noinspection ResultOfMethodCallIgnored
              file.delete();
            }
          }
        }
      }
    }
  }


  private static File cacheFile(Context context, String key) {
    // CacheKeys.toFileName maps the key to the file name, so equal keys always share one file.
    return new File(cacheDir(context), CacheKeys.toFileName(key));
  }


  private static File cacheDir(Context context) {
    return new File(context.getCacheDir(), "lsdata");
  }
}
