/*
 * Builds a popup holding a backspace button above an EmojiGrid, and follows the soft keyboard by
 * comparing the root view's height with the window's visible frame on every global layout. init
 * must run before the popup is shown, because it sets the content, the size and the layout
 * watcher. The watcher keeps the popup's height equal to the measured keyboard height. It calls
 * the Listener only when the keyboard goes from closed to open or back. If showWhenKeyboardOpens
 * has armed a request, it shows the popup at the next opening. Taps reach whichever listeners are
 * set at that moment, so they can be set or replaced after init.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import tv.tok.R;
import tv.tok.emojicon.emoji.Emojicon;

/**
 * The emoji picker, shown in place of the soft keyboard, over the bottom of the root view. It
 * follows the keyboard by watching how much of the root the window still shows.
 */
public class EmojiPopup extends PopupWindow {

    public interface Listener {
        void onKeyboardOpen(int height);

        void onKeyboardClose();
    }

    public interface BackspaceListener {
        void onBackspace(View v);
    }

    private final View root;
    private final Context context;
    private Listener listener;
    private EmojiGrid.EmojiClickListener emojiClickListener;
    private BackspaceListener backspaceListener;
    /**
     * Popup height in pixels; it starts at 250 dp and then follows the last keyboard height
     * measured while the keyboard is open.
     */
    private int keyboardHeight;
    /**
     * Set on the closed-to-open change and cleared on the way back, so Listener calls come once
     * per change, not on every layout.
     */
    private boolean keyboardOpen;
    /**
     * Armed by showWhenKeyboardOpens and cleared by showNow and dismiss, so one request shows the
     * popup at most once.
     */
    private boolean pendingShow;

    public EmojiPopup(View root, Context context) {
        super(context);
        this.root = root;
        this.context = context;
    }

    /** Builds the picker and starts following the keyboard. */
    public void init() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(context.getResources().getColor(R.color.toktv_tpservicelogin_def_bg));
        Button backspace = new Button(context);
        backspace.setText(R.string.toktv_chat_emoji_backspace);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(v);
                }
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END));
        content.addView(new EmojiGrid(context, new EmojiGrid.EmojiClickListener() {
            @Override
            public void onEmojiClick(Emojicon emojicon) {
                if (emojiClickListener != null) {
                    emojiClickListener.onEmojiClick(emojicon);
                }
            }
        }));
        setContentView(content);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // 250 dp converted to pixels and rounded; at density 2.75 that is 687.5, which rounds to
        // 688.
        keyboardHeight = Math.round(250 * context.getResources().getDisplayMetrics().density);
        setHeight(keyboardHeight);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Pixels below the visible frame. A 1920 px root with visible.bottom at 1100 gives
                // 820, which is above the 384 threshold, so the keyboard counts as open.
                int covered = root.getRootView().getHeight() - visible.bottom;
                // more than a fifth of the screen covered: the keyboard is up
                if (covered > root.getRootView().getHeight() / 5) {
                    // The height is refreshed on every layout while the keyboard is open, not only
                    // on the change, so the next show uses the latest keyboard height.
                    keyboardHeight = covered;
                    setHeight(keyboardHeight);
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        if (listener != null) {
                            listener.onKeyboardOpen(keyboardHeight);
                        }
                        // The request is checked only on the closed-to-open change. If the
                        // keyboard was already open when the request was armed, the popup waits
                        // until the keyboard closes and opens again.
                        if (pendingShow) {
                            showNow();
                        }
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (listener != null) {
                        listener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEmojiClickListener(EmojiGrid.EmojiClickListener listener) {
        this.emojiClickListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        this.backspaceListener = listener;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /** Shows the picker over the keyboard's place now. */
    public void showNow() {
        pendingShow = false;
        showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the picker as soon as the keyboard opens. */
    public void showWhenKeyboardOpens() {
        pendingShow = true;
    }

    @Override
    public void dismiss() {
        // Dropping the request here keeps a later keyboard opening from bringing back a popup that
        // was just dismissed.
        pendingShow = false;
        super.dismiss();
    }
}
