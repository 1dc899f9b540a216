package tv.tok.lifecycle;

import android.util.Log;

import tv.tok.AppConfig;

/**
 * Follows which SDK screen (by its number) went to the background last.
 */
public class ScreenLifecycle {

    private static volatile int pausedScreen;

    public static void onScreenPaused(int screen) {
        pausedScreen = screen;
        Log.d(AppConfig.LOG_TAG, "screen paused: " + screen);
    }
}
