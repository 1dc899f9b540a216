/*
 * Loads a URL into this view through Glide, tied to the view's context.
 */
package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;

/**
 * An image view that shows a picture from a URL, loaded with Glide; null clears it.
 */
public class WebImageView extends ImageView {

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        if (url == null) {
            // Clearing first cancels a load still in flight, so an older URL cannot land after the
            // view was emptied.
            Glide.with(getContext()).clear(this);
            setImageDrawable(null);
        } else {
            Glide.with(getContext()).load(url).into(this);
        }
    }
}
