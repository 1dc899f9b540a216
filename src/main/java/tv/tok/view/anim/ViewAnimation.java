/*
 * Drives one view through a 0-to-1 ValueAnimator. start() lets the subclass set the first frame,
 * then each update calls onFrame, and the end calls onEnd before the listener. Both onEnd and the
 * listener receive the canceled flag, which the cancel callback sets, because Android also reports
 * the end of a canceled animator.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * One animation of one view. A null duration means 300 ms and a null delay none. The listener
 * hears the end once, with canceled true when cancel() stopped it.
 */
public abstract class ViewAnimation {

    public interface Listener {
        void onAnimationEnd(ViewAnimation animation, boolean canceled);
    }

    protected final View view;
    private final Long duration;
    private final Interpolator interpolator;
    private final Long delay;
    private final Listener listener;
    private ValueAnimator animator;
    private boolean canceled;

    protected ViewAnimation(View view, Long duration, Interpolator interpolator, Long delay, Listener listener) {
        this.view = view;
        this.duration = duration;
        this.interpolator = interpolator;
        this.delay = delay;
        this.listener = listener;
    }

    /** Sets the view up for the first frame. */
    protected abstract void onStart();

    /** Applies the frame at fraction (0 to 1, after the interpolator). */
    protected abstract void onFrame(float fraction);

    /** Leaves the view in its final state. */
    protected abstract void onEnd(boolean canceled);

    public void start() {
        // This runs before the start delay, so during a delay the view already sits in its first
        // frame; a ViewFader, for example, is at alpha 0.
        onStart();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration != null ? duration : 300L);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (delay != null) {
            animator.setStartDelay(delay);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the fraction after the interpolator, running from 0 to 1
                // over the duration.
                onFrame((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Android calls onAnimationCancel before onAnimationEnd, so the flag is set by the
                // time the end handler reads it.
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd(canceled);
                if (listener != null) {
                    listener.onAnimationEnd(ViewAnimation.this, canceled);
                }
            }
        });
        animator.start();
    }

    public void cancel() {
        // Before start() there is no animator, and this does nothing.
        if (animator != null) {
            animator.cancel();
        }
    }
}
