/*
 * Chat row for a text message. It inflates once, then each bind shows time, a coloured sender
 * caption and the text. A failed message gets a not-sent notice, and a message in progress is
 * dimmed.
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

/**
 * A text message: time, sender and text; a message not yet settled is dimmed, a failed one says so.
 */
class VFCChatCell_Text extends ChatCellBase {
    private TextView timestampView;
    private TextView messageView;

    VFCChatCell_Text(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(AppResources.layout.toktv_view_vfc_chat_cell_text, parent, false);
        timestampView = (TextView) view.findViewById(AppResources.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(AppResources.id.toktv_message);
        // Lets the clickable sender name in the caption take taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    protected void bindData() {
        timestampView.setText(DateFormat.getTimeFormat(activity).format(message.getDate()));
        // The adapter sends here every message that is neither picture nor sound; this cast
        // expects Text content.
        String text = ((Message.Content.Text) message.getContent()).getText();
        if (message.getStatus() == Message.Status.ERROR) {
            // The notice is appended to the text, so it takes the same colour as the message.
            text = text + " " + activity.getString(AppResources.string.toktv_vfc_message_not_sent);
        }
        messageView.setText(caption(sender(), text, AppResources.color.toktv_vfc_fg));
        // Only WIP is dimmed; OK and ERROR are shown at full opacity.
        messageView.setAlpha(message.getStatus() == Message.Status.WIP ? 0.5f : 1f);
    }

    @Override
    protected void unbind() {
        message = null;
        timestampView.setText("");
        messageView.setText("");
    }
}
