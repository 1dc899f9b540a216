/*
 * Extends the AppCompat text view with the same XML text styling as the package's Button: an asset
 * font loaded through a static cache for this class, optional underline and optional all-caps,
 * applied once from the attribute constructors. If measuring or a gravity change throws an index
 * error, it is retried once with the text as a plain string.
 */
package tv.tok.videoplatform.highlights.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import tv.tok.videoplatform.highlights.R2;

public class TextView extends AppCompatTextView {

    /**
     * Separate from Button's cache, so a font used by both classes is loaded once per class;
     * entries are added only after a successful load, and access is synchronized on the map.
     */
    private static final Map<String, Typeface> fontCache = new HashMap<>();

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public TextView(Context context) {
        // Created without attributes, so none of the custom font, underline or caps styling is
        // applied.
        super(context);
    }

    /**
     * Reads font, underline and caps from one TypedArray and recycles it before the typeface is
     * set.
     */
    private void loadAttributes(AttributeSet attrs) {
        Typeface typeface = null;

        TypedArray textAttributes = getContext().obtainStyledAttributes(attrs, R2.styleable.TextAttributes);
        String fontPath = textAttributes.getString(R2.styleable.TextAttributes_appFont);
        if (fontPath != null) {
            synchronized (fontCache) {
                typeface = fontCache.get(fontPath);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
                        fontCache.put(fontPath, typeface);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        if (textAttributes.getBoolean(R2.styleable.TextAttributes_appUnderlined, false)) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (textAttributes.getBoolean(R2.styleable.TextAttributes_appCaps, false)) {
            setAllCaps(true);
        }
        textAttributes.recycle();

        // Keeps the existing style, such as bold, and falls back to NORMAL when no typeface is set
        // yet.
        if (typeface != null) {
            Typeface oldTypeface = getTypeface();
            setTypeface(typeface, oldTypeface != null ? oldTypeface.getStyle() : Typeface.NORMAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A second IndexOutOfBoundsException from the retry is not caught; converting to a plain
        // string also drops any spans on the text.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString()); // Reset the text as a plain string and retry
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString()); // Reset the text as a plain string and retry
            super.setGravity(gravity);
        }
    }

}
