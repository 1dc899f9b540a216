/*
 * List adapter over the loader's message cursor. Each position moves the cursor and builds a
 * Message. The content kind picks one of three cell classes, and the cell is bound with the
 * current chat. setChat and swapCursor both refresh the list.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import tv.tok.chat.Chat;
import tv.tok.chat.Message;

/**
 * The chat's messages from the loader's cursor, one cell per kind of message.
 */
class MessageAdapter extends BaseAdapter {
    /**
     * View-type values; they must stay within 0 to getViewTypeCount() - 1.
     */
    private static final int TEXT = 0;
    private static final int PICTURE = 1;
    private static final int SOUND = 2;

    private final Activity activity;
    private Chat chat;
    private Cursor cursor;

    MessageAdapter(Activity activity, Chat chat) {
        this.activity = activity;
        this.chat = chat;
    }

    void setChat(Chat chat) {
        this.chat = chat;
        notifyDataSetChanged();
    }

    /** Shows the new cursor; the loader closes the old one. */
    void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null or closed cursor shows as an empty list instead of failing on access.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public Message getItem(int position) {
        // Builds a fresh Message on every call, so getItemViewType, getItemId and getView each
        // read the row again.
        cursor.moveToPosition(position);
        return Message.fromCursor(cursor);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants above. ListView only hands back a convertView of
        // the same type, which keeps the cast in getView valid.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Message.Content content = getItem(position).getContent();
        // Every content that is neither picture nor sound maps to TEXT. VFCChatCell_Text casts to
        // Message.Content.Text, so a new content kind needs its own type here.
        return content instanceof Message.Content.Picture ? PICTURE : content instanceof Message.Content.Sound ? SOUND : TEXT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view was created by this method for the same view type, so it is already the
        // right cell class.
        ChatCellBase cell = (ChatCellBase) convertView;
        if (cell == null) {
            switch (getItemViewType(position)) {
                case PICTURE:
                    cell = new VFCChatCell_Picture(activity);
                    break;
                case SOUND:
                    cell = new VFCChatCell_Sound(activity);
                    break;
                default:
                    cell = new VFCChatCell_Text(activity);
            }
        }
        cell.bind(chat, getItem(position));
        return cell;
    }
}
