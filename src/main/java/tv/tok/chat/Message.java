/*
 * Turns one row of a message query into an immutable Message whose content is a Text, a Picture or
 * a Sound, chosen by the row's kind column. Every constructor here is private or package-private,
 * and only fromCursor in this file calls them. Columns are looked up by name with
 * getColumnIndexOrThrow, so any column a row's branch reads must be present or the call throws.
 * The sender is kept as a username and resolved to a User only when asked for.
 */
package tv.tok.chat;

import android.database.Cursor;

import java.util.Date;

import tv.tok.TokTv;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * A stored chat message: who sent it, when, whether it is settled, and its content.
 */
public class Message {

    /**
     * Read back from the direction column by exact name with valueOf, so a stored value that
     * matches no constant makes fromCursor throw.
     */
    public enum Direction {
        IN, OUT
    }

    /** WIP while an outgoing message is on its way; OK once the server has it; ERROR if it failed. */
    public enum Status {
        /**
         * Like Direction, these names must match the status column's stored values exactly,
         * because fromCursor reads them with valueOf.
         */
        WIP, OK, ERROR
    }

    /**
     * Content declares no members of its own, so callers tell the kinds apart by their type before
     * using the getters.
     */
    public abstract static class Content {

        public static class Text extends Content {
            private final String text;

            Text(String text) {
                this.text = text;
            }

            public String getText() {
                return text;
            }
        }

        /** An attachment: its address on the server (url) and its local copy, once there. */
        abstract static class Attachment extends Content {
            private final String url;
            private final String localUri;
            private final String mimeType;

            Attachment(String url, String localUri, String mimeType) {
                this.url = url;
                this.localUri = localUri;
                this.mimeType = mimeType;
            }

            public String getUrl() {
                return url;
            }

            public String getLocalUri() {
                return localUri;
            }

            public String getMimeType() {
                return mimeType;
            }
        }

        public static class Picture extends Attachment {
            private final String link;
            /**
             * These are boxed so that a NULL column, read through integer, stays null instead of
             * becoming a number. Width, height, rotation and the preview pair may each be missing
             * independently.
             */
            private final Integer width;
            private final Integer height;
            private final Integer rotation;
            private final Integer previewWidth;
            private final Integer previewHeight;
            /**
             * This holds the raw bytes of the thumbnail column. getThumbnail hands out this same
             * array, so changes made through it show in the message.
             */
            private final byte[] thumbnail;

            Picture(String url, String link, String localUri, String mimeType, Integer width, Integer height,
                    Integer rotation, Integer previewWidth, Integer previewHeight, byte[] thumbnail) {
                super(url, localUri, mimeType);
                this.link = link;
                this.width = width;
                this.height = height;
                this.rotation = rotation;
                this.previewWidth = previewWidth;
                this.previewHeight = previewHeight;
                this.thumbnail = thumbnail;
            }

            /** A web page the picture leads to, if any (not the picture's own address). */
            public String getLink() {
                return link;
            }

            public Integer getWidth() {
                return width;
            }

            public Integer getHeight() {
                return height;
            }

            public Integer getRotation() {
                return rotation;
            }

            public Integer getPreviewWidth() {
                return previewWidth;
            }

            public Integer getPreviewHeight() {
                return previewHeight;
            }

            public byte[] getThumbnail() {
                return thumbnail;
            }
        }

        public static class Sound extends Attachment {
            private final String fileName;

            Sound(String url, String localUri, String mimeType, String fileName) {
                super(url, localUri, mimeType);
                this.fileName = fileName;
            }

            public String getFileName() {
                return fileName;
            }
        }
    }

    private final long id;
    private final int chatId;
    private final String stanzaId;
    private final Date date;
    private final Direction direction;
    private final Status status;
    private final String sender;
    private final Content content;

    private Message(long id, int chatId, String stanzaId, Date date, Direction direction, Status status, String sender,
                    Content content) {
        this.id = id;
        this.chatId = chatId;
        this.stanzaId = stanzaId;
        this.date = date;
        this.direction = direction;
        this.status = status;
        this.sender = sender;
        this.content = content;
    }

    /** The message at the cursor's row (a row of ChatManager's messages loader). */
    public static Message fromCursor(Cursor c) {
        // url, local_uri and mime_type are read for every row, text rows included, so all three
        // columns must exist even when they are unused.
        String kind = c.getString(c.getColumnIndexOrThrow("kind"));
        String url = c.getString(c.getColumnIndexOrThrow("url"));
        String localUri = c.getString(c.getColumnIndexOrThrow("local_uri"));
        String mimeType = c.getString(c.getColumnIndexOrThrow("mime_type"));
        Content content;
        // Any kind other than picture or sound, including a null kind, falls through to text.
        // Columns specific to a kind, such as link or file_name, are read only in their own
        // branch.
        if ("picture".equals(kind)) {
            content = new Content.Picture(url, c.getString(c.getColumnIndexOrThrow("link")), localUri, mimeType,
                    integer(c, "width"), integer(c, "height"), integer(c, "rotation"), integer(c, "preview_width"),
                    integer(c, "preview_height"), c.getBlob(c.getColumnIndexOrThrow("thumbnail")));
        } else if ("sound".equals(kind)) {
            content = new Content.Sound(url, localUri, mimeType, c.getString(c.getColumnIndexOrThrow("file_name")));
        } else {
            content = new Content.Text(c.getString(c.getColumnIndexOrThrow("text")));
        }
        // The date column holds milliseconds since the epoch, as new Date(long) expects. An
        // unknown direction or status name makes valueOf throw IllegalArgumentException, and a
        // null one throws NullPointerException.
        return new Message(c.getLong(c.getColumnIndexOrThrow("_id")), c.getInt(c.getColumnIndexOrThrow("chat_id")),
                c.getString(c.getColumnIndexOrThrow("stanza_id")), new Date(c.getLong(c.getColumnIndexOrThrow("date"))),
                Direction.valueOf(c.getString(c.getColumnIndexOrThrow("direction"))),
                Status.valueOf(c.getString(c.getColumnIndexOrThrow("status"))),
                c.getString(c.getColumnIndexOrThrow("sender")), content);
    }

    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // getInt offers no way to tell NULL apart from a number, so the isNull check keeps a
        // missing value as null. A rotation that was never stored therefore reads as null, not 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    public long getId() {
        return id;
    }

    int getChatId() {
        return chatId;
    }

    /** The id the message has on the chat server. */
    String getStanzaId() {
        return stanzaId;
    }

    public Date getDate() {
        return date;
    }

    public Direction getDirection() {
        return direction;
    }

    public Status getStatus() {
        return status;
    }

    public User getSender() {
        // The user is looked up again on every call rather than being cached, using the context
        // that TokTv supplies.
        return UserManager.fromUsername(TokTv.getContext(), sender);
    }

    public Content getContent() {
        return content;
    }
}
