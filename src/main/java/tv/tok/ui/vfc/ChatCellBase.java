/*
 * Base for chat rows that the list recycles. bind inflates the subclass's view on first use,
 * unbinds the message shown before, stores the chat and message, then calls bindData. Subclasses
 * therefore fill their views from the protected fields. The base also builds captions with a
 * tappable, coloured sender name and opens a user's profile screen.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.jxmpp.util.XmppStringUtils;

import tv.tok.AppConfig;
import tv.tok.auth.Session;
import tv.tok.chat.Chat;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.ActivityLauncher;

/**
 * A message's row in the chat: the cell builds its view once, then binds each message the list
 * gives it, unbinding the one before.
 */
abstract class ChatCellBase extends FrameLayout {
    protected final Activity activity;
    protected Chat chat;
    /**
     * Null before the first bind; subclasses clear it in unbind, and bind sets it again before
     * bindData.
     */
    protected Message message;
    private View view;

    ChatCellBase(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    final void bind(Chat chat, Message message) {
        // The view is inflated once per cell; later binds for other positions reuse it.
        if (view == null) {
            view = createView(this);
            addView(view);
        }
        // Skipped on the first bind, when there is nothing to clear yet.
        if (this.message != null) {
            unbind();
        }
        this.chat = chat;
        this.message = message;
        bindData();
    }

    protected abstract View createView(ViewGroup parent);

    protected abstract void bindData();

    protected abstract void unbind();

    /**
     * The sender's name (bold, in their colour, opening their profile on a tap) followed by text
     * in textColor. Set it with LinkMovementMethod so the name takes taps.
     */
    protected CharSequence caption(final User user, String text, int textColor) {
        // With no user the name is empty, so the caption starts with a space and only the text
        // colour is applied.
        String name = user != null ? user.getDisplayName() : "";
        // E.g. name "ann" and text "hi" give "ann hi": the name spans cover 0–3, and the text
        // colour covers 3–6, including the space.
        SpannableString caption = new SpannableString(name + " " + text);
        if (user != null) {
            caption.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUserProfile(user);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Keeps the colour and bold styling without the default link underline.
                    ds.setUnderlineText(false);
                }
            }, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            caption.setSpan(new ForegroundColorSpan(UserColors.getDisplayNameColor(activity, user)), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            caption.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // textColor is a colour resource id, resolved here, not a colour value.
        caption.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, textColor)), name.length(), caption.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return caption;
    }

    /** The sender: the member for a message received, the user for one sent. */
    protected User sender() {
        // Direction IN takes the message's own sender; any other direction is treated as sent by
        // the signed-in user.
        return message.getDirection() == Message.Direction.IN ? message.getSender() : Session.getCurrentUser();
    }

    protected void openUserProfile(User user) {
        Intent intent = new Intent(activity, VFCUserInfoActivity.class);
        // Rebuilds the JID from the username: the local part is escaped (an '@' in an email
        // username becomes "\40") and the configured chat domain is appended. This is the reverse
        // of UserManager.getUser.
        intent.putExtra("jid", XmppStringUtils.escapeLocalpart(user.getUsername()) + "@" + AppConfig.chatServerDomain);
        ActivityLauncher.start(activity, intent);
    }
}
