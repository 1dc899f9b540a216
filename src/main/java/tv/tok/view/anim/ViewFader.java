/*
 * Fades a view in from alpha 0 to 1, making it visible first. One create overload leaves the
 * interpolator and the delay at their defaults.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Shows a view, fading it in.
 */
public class ViewFader extends ViewAnimation {

    public static ViewFader create(View view, Long duration, ViewAnimation.Listener listener) {
        return new ViewFader(view, duration, null, null, listener);
    }

    public static ViewFader create(View view, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        return new ViewFader(view, duration, interpolator, delay, listener);
    }

    private ViewFader(View view, Long duration, Interpolator interpolator, Long delay, ViewAnimation.Listener listener) {
        super(view, duration, interpolator, delay, listener);
    }

    @Override
    protected void onStart() {
        view.setAlpha(0f);
        // The view is made visible only after its alpha is 0, so no frame shows it opaque before
        // the fade.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFrame(float fraction) {
        view.setAlpha(fraction);
    }

    @Override
    protected void onEnd(boolean canceled) {
        // Alpha ends at 1 even when canceled, so a stopped fade still leaves the view fully shown.
        view.setAlpha(1f);
    }
}
