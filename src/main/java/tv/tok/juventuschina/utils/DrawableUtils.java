/*
 * Passes straight to ContextCompat.getDrawable, which picks the right platform call for the
 * running API level.
 */
package tv.tok.juventuschina.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
