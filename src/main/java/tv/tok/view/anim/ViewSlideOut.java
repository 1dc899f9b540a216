/*
 * Moves a view from its place to one size off the chosen edge; ViewSlideIn reuses offset to run
 * the same motion in reverse.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Slides a view out to an edge by its own size; the listener decides what becomes of it.
 */
public class ViewSlideOut extends ViewAnimation {
    private final SlideDirection direction;

    public static ViewSlideOut create(View view, SlideDirection direction, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        return new ViewSlideOut(view, direction, duration, interpolator, delay, listener);
    }

    private ViewSlideOut(View view, SlideDirection direction, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        super(view, duration, interpolator, delay, listener);
        this.direction = direction;
    }

    /** Moves the view toward the edge by fraction of its size (0 is in place). */
    static void offset(View view, SlideDirection direction, float fraction) {
        switch (direction) {
            case TOP:
                view.setTranslationY(-fraction * view.getHeight());
                break;
            case BOTTOM:
                view.setTranslationY(fraction * view.getHeight());
                break;
            case LEFT:
                view.setTranslationX(-fraction * view.getWidth());
                break;
            case RIGHT:
                view.setTranslationX(fraction * view.getWidth());
                break;
        }
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onFrame(float fraction) {
        offset(view, direction, fraction);
    }

    @Override
    protected void onEnd(boolean canceled) {
        // Puts the view back in place and visible after the slide. The listener, which is called
        // right after this, is where the view gets hidden or removed.
        offset(view, direction, 0f);
    }
}
