/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static String getUserAgent(Context context, String applicationName) {
        // This lacks the app version and library tag that ExoPlayer's agent carries.
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
