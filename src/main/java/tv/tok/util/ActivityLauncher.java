/*
 * Single route for starting SDK screens. Both methods call the given activity directly; the result
 * variant delivers to that activity's onActivityResult with the request code.
 */
package tv.tok.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the SDK's screens from another one.
 */
public class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
