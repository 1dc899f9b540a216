/*
 * Extends the AppCompat button with styling read from XML: an asset font shared through a static
 * cache, optional underline and all-caps, and multiply color filters that tint the background,
 * compound drawables and text paint while pressed or disabled. The attribute constructors read
 * these values once in loadAttributes. After that, setEnabled and onTouchEvent swap the stored
 * filters in and out through the two apply helpers. If measuring or a gravity change throws an
 * index error, it is retried once after the text is turned into a plain string.
 */
package tv.tok.videoplatform.highlights.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import tv.tok.videoplatform.highlights.R2;

public class Button extends AppCompatButton {

    /**
     * Typefaces keyed by asset path, shared by every Button and guarded by synchronizing on the
     * map itself; a path that failed to load is never stored, so each later view tries it again.
     */
    private static final Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * Each filter stays null when its attribute is absent, which tells the handlers below to leave
     * that part untouched.
     */
    private ColorFilter pressedBackgroundFilter;
    private ColorFilter pressedTextFilter;
    private ColorFilter disabledBackgroundFilter;
    private ColorFilter disabledTextFilter;

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    /**
     * Buttons created in code skip loadAttributes, so they get no custom font, caps, underline or
     * filters.
     */
    public Button(Context context) {
        super(context);
    }

    /**
     * Reads the text attributes and then the color filter attributes, recycling each TypedArray as
     * soon as its values are taken.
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

        if (typeface != null) {
            // The current style, such as bold from textStyle, is kept when the new face is set;
            // with no current typeface it falls back to NORMAL.
            Typeface oldTypeface = getTypeface();
            setTypeface(typeface, oldTypeface != null ? oldTypeface.getStyle() : Typeface.NORMAL);
        }

        TypedArray colorAttributes = getContext().obtainStyledAttributes(attrs, R2.styleable.ColorFilterAttributes);

        if (colorAttributes.hasValue(R2.styleable.ColorFilterAttributes_appPressedBackgroundColorFilter)) {
            int color = colorAttributes.getColor(R2.styleable.ColorFilterAttributes_appPressedBackgroundColorFilter, 0x00000000);
            // MULTIPLY scales each channel by the filter color, so 0xFF808080 roughly halves the
            // brightness and opaque white leaves the content unchanged.
            pressedBackgroundFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        if (colorAttributes.hasValue(R2.styleable.ColorFilterAttributes_appPressedTextColorFilter)) {
            int color = colorAttributes.getColor(R2.styleable.ColorFilterAttributes_appPressedTextColorFilter, 0x00000000);
            pressedTextFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        if (colorAttributes.hasValue(R2.styleable.ColorFilterAttributes_appDisabledBackgroundColorFilter)) {
            int color = colorAttributes.getColor(R2.styleable.ColorFilterAttributes_appDisabledBackgroundColorFilter, 0x00000000);
            disabledBackgroundFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        if (colorAttributes.hasValue(R2.styleable.ColorFilterAttributes_appDisabledTextColorFilter)) {
            int color = colorAttributes.getColor(R2.styleable.ColorFilterAttributes_appDisabledTextColorFilter, 0x00000000);
            disabledTextFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        colorAttributes.recycle();

        // Any setEnabled call made during the superclass constructor found these filters still
        // null, so a button already disabled from XML is tinted here.
        if (!isEnabled()) {
            if (disabledBackgroundFilter != null) {
                applyBackgroundFilter(disabledBackgroundFilter);
            }
            if (disabledTextFilter != null) {
                applyTextFilter(disabledTextFilter);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The retry after the catch is not guarded, so a second IndexOutOfBoundsException reaches
        // the caller; converting to a plain string also drops any spans on the text.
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

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabling sets both filters to null even when none were configured, which also removes
        // any pressed tint still showing.
        if (enabled) {
            applyBackgroundFilter(null);
            applyTextFilter(null);
        } else {
            if (disabledBackgroundFilter != null) {
                applyBackgroundFilter(disabledBackgroundFilter);
            }
            if (disabledTextFilter != null) {
                applyTextFilter(disabledTextFilter);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on a disabled button leave the disabled tint in place; the event always goes on
        // to the superclass, so click handling and the return value come from it.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (pressedBackgroundFilter != null) {
                        applyBackgroundFilter(pressedBackgroundFilter);
                    }
                    if (pressedTextFilter != null) {
                        applyTextFilter(pressedTextFilter);
                    }
                    break;
                // Release and cancel clear only the parts that have a pressed filter; the button
                // is enabled here, so there is no disabled tint to restore.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pressedBackgroundFilter != null) {
                        applyBackgroundFilter(null);
                    }
                    if (pressedTextFilter != null) {
                        applyTextFilter(null);
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void applyBackgroundFilter(ColorFilter filter) {
        Drawable background = getBackground();
        if (background != null)
            background.setColorFilter(filter);
        // getCompoundDrawables returns four slots (left, top, right, bottom) with null for empty
        // ones, so each is checked.
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null)
                drawable.setColorFilter(filter);
        }
    }

    /**
     * The filter is set on the paint that draws the text, so it changes the text color and leaves
     * the background alone.
     */
    private void applyTextFilter(ColorFilter filter) {
        Paint paint = getPaint();
        if (paint != null)
            paint.setColorFilter(filter);
    }

}
