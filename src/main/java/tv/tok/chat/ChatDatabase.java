/*
 * Creates the local SQLite schema for ChatManager: one chats row per room and the messages of each
 * chat. The unique keys are what ChatManager's upsert and duplicate-ignoring inserts rely on.
 */
package tv.tok.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chats and their messages, on the device.
 */
class ChatDatabase extends SQLiteOpenHelper {

    ChatDatabase(Context context) {
        super(context, "toktv_chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vfc_id is UNIQUE, so a room has one row, which refreshInfo updates or otherwise inserts.
        // loaded is 0 or 1.
        db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY AUTOINCREMENT, vfc_id TEXT NOT NULL UNIQUE, "
                + "name TEXT, description TEXT, cover_url TEXT, member_count INTEGER NOT NULL DEFAULT 0, "
                + "loaded INTEGER NOT NULL DEFAULT 0)");
        // chat_id plus stanza_id is unique, so a message delivered twice, such as history sent
        // again on rejoining, is ignored by insertWithOnConflict. direction, status and kind hold
        // enum names or kind strings as text.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER NOT NULL, "
                + "stanza_id TEXT NOT NULL, date INTEGER NOT NULL, direction TEXT NOT NULL, status TEXT NOT NULL, "
                + "sender TEXT, kind TEXT NOT NULL, text TEXT, url TEXT, link TEXT, local_uri TEXT, mime_type TEXT, "
                + "file_name TEXT, width INTEGER, height INTEGER, rotation INTEGER, preview_width INTEGER, "
                + "preview_height INTEGER, thumbnail BLOB, UNIQUE (chat_id, stanza_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
