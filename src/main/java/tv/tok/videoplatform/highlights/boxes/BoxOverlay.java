/*
 * Full-screen overlay that a subclass fills with content, shown and hidden with fade animations
 * inside a given FrameLayout. The first show() inflates a shared frame with a close control, wires
 * both that control and a tap on the frame to hide(), then hands the inner content area to
 * setupContent(). Later show() calls reuse that view and re-attach it if hide() has detached it.
 * The visible flag flips as soon as show() or hide() is called, while listeners hear of the change
 * only when the fade ends, each through a post to the main thread.
 */
package tv.tok.videoplatform.highlights.boxes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.tok.videoplatform.highlights.R2;

public abstract class BoxOverlay {
  public interface Listener {
    void onShown(BoxOverlay box);

    void onHidden(BoxOverlay box);
  }

  /**
   * One main-thread handler shared by all overlays, used to defer view removal and listener calls
   * to a later message of the main loop.
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  Context context;
  private FrameLayout container;
  private View contentView;
  /**
   * Set on the first show() and not cleared anywhere, so setupContent() runs at most once per
   * instance.
   */
  private boolean inflated;
  /**
   * Tracks the requested state, not the animation state, which is what lets a deferred removal
   * notice a later show().
   */
  private boolean visible;

  /**
   * Kept in add order with duplicates allowed, so a listener added twice is called twice per
   * event.
   */
  private final List<Listener> listeners = new ArrayList<>();

  BoxOverlay(FrameLayout container) {
    this.context = container.getContext();
    this.container = container;
    this.contentView = null;
    inflated = false;
    visible = false;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /**
   * Does nothing while already visible; otherwise the fade-in makes the view VISIBLE when it
   * starts and notifies listeners when it ends.
   */
  public final void show() {
    if (!visible) {
      visible = true;

      if (!inflated) {
        inflated = true;
        // The container is passed only so the layout gets its parameters; attachToRoot false
        // leaves attaching to the addView call below.
        contentView =
            LayoutInflater.from(context)
                .inflate(
                    R2.layout.toktv_vp_highlightsplayer_box_base, container, false);
        contentView.findViewById(R2.id.action_close).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            hide();
          }
        });
        // A tap on the frame outside its clickable children hides the box as well.
        contentView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            hide();
          }
        });

        // Subclasses build their views into the inner content area here, once, before the view is
        // first attached.
        setupContent((FrameLayout) contentView.findViewById(R2.id.box_content));
      }

      // hide() removes the view, so it has to be added again on every show, unless its fade-out
      // has not removed it yet.
      if (contentView.getParent() == null) {
        container.addView(contentView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }

      Animation fadeInAnim =
          AnimationUtils.loadAnimation(context, R2.anim.toktv_vp_highlightsplayer_boxoverlay_fadein);
      fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          contentView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          notifyShown();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      contentView.startAnimation(fadeInAnim);
    }
  }

  /**
   * Does nothing while already hidden; the view stays attached during the fade-out and is set GONE
   * only at its end.
   */
  public final void hide() {
    if (visible) {
      visible = false;

      Animation fadeOutAnim =
          AnimationUtils.loadAnimation(context, R2.anim.toktv_vp_highlightsplayer_boxoverlay_fadeout);
      fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          contentView.setVisibility(View.GONE);
          // Removal is deferred to a later main-thread message instead of running inside the
          // animation callback.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // a show() since then keeps the view
              if (!visible) {
                container.removeView(contentView);
              }
            }
          });

          // Listeners are told the box is hidden even if the deferred removal is later skipped by
          // a show().
          notifyHidden();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      contentView.startAnimation(fadeOutAnim);
    }
  }

  /**
   * Each listener gets its own posted call, so callbacks run after the current animation callback
   * returns, in registration order.
   */
  private void notifyShown() {
    for (final Listener listener : listeners) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onShown(BoxOverlay.this);
        }
      });
    }
  }

  private void notifyHidden() {
    for (final Listener listener : listeners) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onHidden(BoxOverlay.this);
        }
      });
    }
  }

  /**
   * Receives the inner content FrameLayout, not the container given to the constructor.
   */
  protected abstract void setupContent(FrameLayout container);

  public abstract void refreshContent();

  public abstract void resetContent();
}
