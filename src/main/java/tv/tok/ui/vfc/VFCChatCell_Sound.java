/*
 * Chat row for a sound message. createView inflates once and keeps the time, caption and player
 * views. bindData fills them for the current message, and unbind clears them before the cell is
 * reused.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.tok.AppResources;
import tv.tok.chat.Message;
import tv.tok.ui.chat.ChatSoundView;

/**
 * A sound message: time, sender, and the sound to play (the local copy, else from the server).
 */
class VFCChatCell_Sound extends ChatCellBase {
    private TextView timestampView;
    private TextView messageView;
    private ChatSoundView soundView;

    VFCChatCell_Sound(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(AppResources.layout.toktv_view_vfc_chat_cell_sound, parent, false);
        timestampView = (TextView) view.findViewById(AppResources.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(AppResources.id.toktv_message);
        // Lets the clickable sender name in the caption take taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        soundView = (ChatSoundView) view.findViewById(AppResources.id.toktv_chat_sound_view);
        return view;
    }

    @Override
    protected void bindData() {
        timestampView.setText(DateFormat.getTimeFormat(activity).format(message.getDate()));
        messageView.setText(caption(sender(), activity.getString(AppResources.string.toktv_vfc_message_sound_caption),
                AppResources.color.toktv_vfc_action_fg));
        // The adapter creates this cell only for Sound content, which keeps the cast valid.
        Message.Content.Sound sound = (Message.Content.Sound) message.getContent();
        // The local copy, when the message has one, is preferred over the server URL.
        soundView.setSound(sound.getLocalUri() != null ? sound.getLocalUri() : sound.getUrl(), sound.getFileName());
        // Every status other than OK is shown at half opacity.
        soundView.setAlpha(message.getStatus() == Message.Status.OK ? 1f : 0.5f);
    }

    @Override
    protected void unbind() {
        message = null;
        timestampView.setText("");
        messageView.setText("");
        // Clearing the player keeps a recycled cell from playing or showing the previous message's
        // sound.
        soundView.clear();
    }
}
