/*
 * Runs alpha from 1 down to 0 over the frames; onEnd then uses the canceled flag to choose between
 * hiding the view and leaving it visible.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Animates a view out (fading it), then hides it, unless canceled: a canceled one stays shown.
 */
public class ViewSlider extends ViewAnimation {

    public static ViewSlider create(View view, Long duration, ViewAnimation.Listener listener) {
        return new ViewSlider(view, duration, null, null, listener);
    }

    public static ViewSlider create(View view, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        return new ViewSlider(view, duration, interpolator, delay, listener);
    }

    private ViewSlider(View view, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        super(view, duration, interpolator, delay, listener);
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onFrame(float fraction) {
        view.setAlpha(1f - fraction);
    }

    @Override
    protected void onEnd(boolean canceled) {
        if (!canceled) {
            view.setVisibility(View.GONE);
        }
        // Alpha goes back to 1 in both cases, so a hidden view is opaque when it is made visible
        // again, and a canceled one is not left half-faded.
        view.setAlpha(1f);
    }
}
