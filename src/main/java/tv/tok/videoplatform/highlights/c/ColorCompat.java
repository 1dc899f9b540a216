/*
 * Resolves a color resource, passing the context's theme on API 23 and later, where
 * Resources.getColor accepts one, and using the older single-argument call otherwise.
 */
package tv.tok.videoplatform.highlights.c;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class ColorCompat {

    public static int getColor(Context context, int colorId) {
        Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorId, context.getTheme());
        } else //noinspection deprecation
            return resources.getColor(colorId);
    }

}
