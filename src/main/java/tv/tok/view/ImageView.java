/*
 * Adds one tint method to AppCompatImageView; the three constructors pass straight through.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The SDK's image view: tinted in one color with setTokTvColorFilter.
 */
public class ImageView extends AppCompatImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTokTvColorFilter(int color) {
        // SRC_IN keeps the image's alpha and replaces its colors, so a transparent-backed icon
        // becomes a solid shape of this color.
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
