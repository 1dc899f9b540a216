/*
 * Draws progress as an arc whose sweep setProgress sets and onDraw reads; stroke width and bounds
 * come from the view size at each draw.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;

/**
 * A transfer's progress (0 to 100) drawn as a ring filling clockwise from the top.
 */
public class CircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.toktv_theme_color));
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..100: 150 draws a full ring, and -5 draws none.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // The bounds are inset by a whole stroke. In a 100x100 view (stroke 10) the arc runs
        // through 10..90, so its outer edge stays 5 px inside.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, paint);
    }
}
