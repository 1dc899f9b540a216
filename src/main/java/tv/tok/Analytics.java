/*
 * Writes screen views and events to the Android log, one info line per call under the SDK log tag
 * plus ".Analytics". Nothing else happens, and the Context argument is not used.
 */
package tv.tok;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: it logs what it would send.
 */
public class Analytics {

    public static void trackScreen(Context context, String screen) {
        Log.i(AppConfig.LOG_TAG + ".Analytics", "screen: " + screen);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // Passes a null value, which the log line prints as "null".
        trackEvent(context, category, action, label, null);
    }

    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        Log.i(AppConfig.LOG_TAG + ".Analytics", "event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
