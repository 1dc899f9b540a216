/*
 * Colour arithmetic on packed ARGB ints.
 */
package tv.tok.util;

import android.graphics.Color;

public class ColorUtils {

    /** The color darkened by the given fraction (0 keeps it, 1 makes it black), alpha kept. */
    public static int shade(int color, float fraction) {
        // Each colour channel is multiplied by 1 - fraction and truncated; e.g. red 200 at
        // fraction 0.25 gives 150. fraction is expected in 0..1.
        float keep = 1f - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
