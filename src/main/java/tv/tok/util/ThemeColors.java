/*
 * Resource lookups: plain colours and drawables come through ContextCompat. A single attribute is
 * read from a style resource through a one-entry TypedArray, which is always recycled.
 */
package tv.tok.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Colors, drawables and strings from resources, and from the attributes a style sets.
 */
public class ThemeColors {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        return ContextCompat.getDrawable(context, drawableRes).mutate();
    }

    public static int getStyledColor(Context context, int style, int attr, int defaultColor) {
        // The array holds only attr, so index 0 reads it as the style sets it; defaultColor is
        // used when the style leaves it unset.
        TypedArray a = context.obtainStyledAttributes(style, new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the array even if reading throws.
            a.recycle();
        }
    }

    /** Null when the style does not set the attribute. */
    public static Drawable getStyledDrawable(Context context, int style, int attr) {
        TypedArray a = context.obtainStyledAttributes(style, new int[] {attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** Null when the style does not set the attribute. */
    public static String getStyledString(Context context, int style, int attr) {
        TypedArray a = context.obtainStyledAttributes(style, new int[] {attr});
        try {
            return a.getString(0);
        } finally {
            a.recycle();
        }
    }
}
