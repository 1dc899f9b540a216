/*
 * Keeps the SDK's process-wide state: the application context, the host's LoginHandler, and the
 * placement of the single social button. init stores the context before anything else and then
 * starts ChatManager. The host's onActivityResumed and onActivityPaused add the button to the
 * resumed screen and remove it again. The position, margin and visibility setters record their
 * values in statics and apply them to the current button, if there is one. New buttons pick up the
 * recorded values when they are created.
 */
package tv.tok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import tv.tok.auth.Session;
import tv.tok.chat.ChatManager;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.xmpp.TokTvClient;

/**
 * The social SDK's entry point. The host app calls init once, before any SDK screen opens. A host
 * screen that shows the social button reports its lifecycle here; the button sits over the
 * resumed screen's content at the corner and margins set.
 */
public class TokTv {

    public enum HorizontalPosition {
        LEFT, RIGHT
    }

    public enum VerticalPosition {
        TOP, BOTTOM
    }

    /**
     * Until the host says otherwise, the button sits at the bottom-right with zero margins and is
     * visible.
     */
    private static HorizontalPosition horizontalPosition = HorizontalPosition.RIGHT;
    private static VerticalPosition verticalPosition = VerticalPosition.BOTTOM;
    /**
     * Margins in pixels, in the order left, top, right, bottom, as setMargins takes them.
     */
    private static final int[] margins = new int[4];
    private static boolean socialButtonVisible = true;
    /**
     * The one button currently attached. It is null between onActivityPaused and the next
     * onActivityResumed.
     */
    private static Button socialButton;

    private static Context appContext;
    private static LoginHandler loginHandler;

    public static void init(Context context) {
        init(context, null);
    }

    /** Also follows the chats, and connects to the chat server when a session was kept from an earlier run. */
    public static void init(Context context, LoginHandler handler) {
        // Keeps the application context, not the caller's, so no activity is held after it ends.
        appContext = context.getApplicationContext();
        loginHandler = handler;
        // ChatManager starts following the client before the reconnect below, so it hears the
        // CONNECTED status and joins the rooms. This must come after appContext is set, because
        // Session.isActive reads preferences through getContext.
        ChatManager.init(appContext);
        if (Session.isActive()) {
            TokTvClient.getInstance().reconnect();
        }
    }

    static boolean isInitialized() {
        return appContext != null;
    }

    /** The application's context, once init has run. */
    public static Context getContext() {
        return appContext;
    }

    public static LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public static boolean isEmailLoginEnabled() {
        return AppConfig.emailLoginEnabled;
    }

    /**
     * The value is remembered even with no button attached, and onActivityResumed applies it to
     * the next button.
     */
    public static void setSocialButtonVisible(boolean visible) {
        socialButtonVisible = visible;
        if (socialButton != null) {
            socialButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setSocialButtonMargins(int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
        placeSocialButton();
    }

    public static void setSocialButtonPosition(HorizontalPosition horizontal, VerticalPosition vertical) {
        horizontalPosition = horizontal;
        verticalPosition = vertical;
        placeSocialButton();
    }

    /**
     * Gravity combines the two positions; LEFT with TOP gives Gravity.LEFT | Gravity.TOP, the
     * top-left corner offset by the margins. Without a button nothing happens, but the values stay
     * recorded.
     */
    private static void placeSocialButton() {
        if (socialButton != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    (horizontalPosition == HorizontalPosition.LEFT ? Gravity.LEFT : Gravity.RIGHT)
                            | (verticalPosition == VerticalPosition.TOP ? Gravity.TOP : Gravity.BOTTOM));
            params.setMargins(margins[0], margins[1], margins[2], margins[3]);
            socialButton.setLayoutParams(params);
        }
    }

    /**
     * These lifecycle hooks are part of the host's reporting contract and do nothing.
     */
    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /** Puts the social button over the resumed screen's content; it opens the app's VFC. */
    public static void onActivityResumed(final Activity activity) {
        // Removes any button left from another screen first, so at most one button exists at a
        // time.
        removeSocialButton();
        socialButton = new Button(activity);
        socialButton.setId(R.id.toktv_social_button);
        socialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VFCActivity.launch(activity, AppConfig.socialVfcId);
            }
        });
        socialButton.setText(R.string.toktv_social_button);
        socialButton.setTextColor(activity.getResources().getColor(R.color.toktv_theme_color_over));
        socialButton.setBackgroundColor(activity.getResources().getColor(R.color.toktv_theme_color));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(socialButton);
        placeSocialButton();
        // Applies the remembered visibility to the fresh button, which starts visible.
        setSocialButtonVisible(socialButtonVisible);
    }

    public static void onActivityPaused(Activity activity) {
        // A paused screen gives up the button, and the next resumed screen creates its own.
        removeSocialButton();
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Applies the same params again to the button on screen.
        placeSocialButton();
    }

    /** True when the SDK consumed the back press; the button's chat opens as a screen of its own. */
    public static boolean handleBackPressed(Activity activity) {
        // Always returns false, so the host handles every back press itself.
        return false;
    }

    private static void removeSocialButton() {
        if (socialButton != null && socialButton.getParent() != null) {
            ((ViewGroup) socialButton.getParent()).removeView(socialButton);
        }
        // Cleared even when the button was never attached, so placeSocialButton and
        // setSocialButtonVisible do nothing until the next resume.
        socialButton = null;
    }
}
