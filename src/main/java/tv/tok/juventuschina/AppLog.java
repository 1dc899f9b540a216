/*
 * Wraps android.util.Log at info, debug and error level, and holds app-wide static state: the
 * language code, the date locale and the last match. Features loads settings.properties once, from
 * AppLog's own package, on first lookup, and a system property of the same name takes precedence
 * over each value.
 */
package tv.tok.juventuschina;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

import tv.tok.juventuschina.lightstreamer.Match;

/**
 * The app's logging (under the names its callers use), its language and the settings read from
 * settings.properties beside this class.
 */
public class AppLog {
  /** The app's language, matched case-insensitively against the languages the feed offers. */
  public static final String LANGUAGE_CODE = "en";
  /** Locale code for the app's date formats. */
  public static String locale = LANGUAGE_CODE;
  /** The match the home screen shows last, for the debug screen. */
  public static Match match;

  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void log(String tag, String msg, Throwable t) {
    Log.i(tag, msg, t);
  }

  public static void debug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void error(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }


  /**
   * Settings from settings.properties; a system property of the same name overrides each one
   * (runs and tests point the push server at their own port this way).
   */
  public static class Features {
    private static Properties settings;

    /**
     * Synchronized so two first callers cannot both load. settings is assigned before the load, so
     * a failed read leaves it empty or partly filled, and the load is never tried again.
     */
    private static synchronized String get(String name) {
      if (settings == null) {
        settings = new Properties();
        try (InputStream in = AppLog.class.getResourceAsStream("settings.properties")) {
          settings.load(in);
        } catch (Exception e) {
          Log.e("JC.AppLog", "unable to read settings", e);
        }
      }
      // The file's value is only the default; with neither a system property nor an entry, the
      // result is null.
      return System.getProperty(name, settings.getProperty(name));
    }

    public static String getPushServerUrl() {
      return get("pushServerUrl");
    }

    public static String getAdapter() {
      return get("adapter");
    }

    public static boolean isDebugEnabled() {
      // parseBoolean is true only for "true" in any letter case, so a missing setting reads as
      // false.
      return Boolean.parseBoolean(get("debug"));
    }
  }
}
