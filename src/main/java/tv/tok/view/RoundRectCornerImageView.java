/*
 * Draws its image clipped to a rounded rectangle that covers the whole view. Each constructor
 * creates the reusable Path, and onDraw rebuilds the clip shape from the current width and height
 * before the parent draws.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundRectCornerImageView extends ImageView {

    private RectF rect;
    private Path path;

    /**
     * Radius for both corner axes in canvas units, so 18 gives the same rounding at every view
     * size.
     */
    private float cornerRadius = 18.f;

    public RoundRectCornerImageView(Context context) {
        super(context);
        initPath();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rebuilt on each draw so the clip follows the view's current size after any layout
        // change.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());

        // Clip drawing to a rounded rectangle covering the current view bounds
        path.reset();
        // The path is reset first so that shapes from earlier frames do not pile up; the clip is
        // then set before super.onDraw so the image itself is drawn inside it.
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
