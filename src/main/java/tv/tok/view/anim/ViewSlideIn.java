/*
 * Slides a view in by running ViewSlideOut's offset helper backwards, from 1 to 0 of the view's
 * size.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Shows a view, sliding it in from an edge by its own size.
 */
public class ViewSlideIn extends ViewAnimation {
    private final SlideDirection direction;

    public static ViewSlideIn create(View view, SlideDirection direction, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        return new ViewSlideIn(view, direction, duration, interpolator, delay, listener);
    }

    private ViewSlideIn(View view, SlideDirection direction, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        super(view, duration, interpolator, delay, listener);
        this.direction = direction;
    }

    @Override
    protected void onStart() {
        view.setVisibility(View.VISIBLE);
        // The view starts a whole size away: sliding in from LEFT on a 200 px wide view puts it at
        // translationX -200, then -100 at fraction 0.5.
        onFrame(0f);
    }

    @Override
    protected void onFrame(float fraction) {
        ViewSlideOut.offset(view, direction, 1f - fraction);
    }

    @Override
    protected void onEnd(boolean canceled) {
        // The view ends in place even when canceled.
        ViewSlideOut.offset(view, direction, 0f);
    }
}
