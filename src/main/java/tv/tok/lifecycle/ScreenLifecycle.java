/*
 * Only writes a debug log line with the screen number under AppConfig.LOG_TAG; nothing is stored.
 */
package tv.tok.lifecycle;

import android.util.Log;

import tv.tok.AppConfig;

/**
 * Told when an SDK screen (by its number) goes to the background; it logs it.
 */
public class ScreenLifecycle {

    public static void onScreenPaused(int screen) {
        Log.d(AppConfig.LOG_TAG, "screen paused: " + screen);
    }
}
