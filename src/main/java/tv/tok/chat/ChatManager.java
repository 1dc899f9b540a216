/*
 * Mirrors the chat server's rooms and messages into ChatDatabase and moves messages between the
 * database and the server. Room listing, joins, refreshes and sends run one at a time in submit
 * order on a single worker thread. Each upload or download runs on a thread of its own, recorded
 * in transfers so it can be cancelled. Sending inserts a WIP row first; send, or upload followed
 * by send, then puts the stanza to the joined MultiUserChat kept in rooms. onRoomMessage settles
 * the echo or stores a new row. Every change ends in messagesChanged, which reloads that chat's
 * MessagesLoaders on the main thread.
 */
package tv.tok.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.httpfileupload.element.Slot;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import tv.tok.AppConfig;
import tv.tok.auth.Session;
import tv.tok.progress.ProgressRegistry;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.chatdelete.DeleteMessageExtension;

/**
 * The VFCs (rooms of the chat server's MUC service) and their messages. Once signed in it lists
 * the rooms (as a guest while nobody is signed in), joins them and stores every message that
 * arrives; messages the user sends are stored WIP and become OK when the room echoes them back
 * (ERROR if they can't be sent). Pictures and sounds go up and down through the server's HTTP file
 * share, reporting progress under "cm-" and the message id. Listeners and loaders hear of changes
 * on the main thread.
 */
public class ChatManager {

    public interface ChatListener {
        void onChatUpdated(Chat chat);
    }

    public interface ChatCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }

    private static final String LOG_TAG = AppConfig.LOG_TAG + ".Chat";
    /**
     * The element name and namespace of the attachment extension. attachmentElement adds it to
     * outgoing stanzas, and onRoomMessage looks for it in incoming ones.
     */
    private static final String ATTACHMENT = "attachment";
    private static final String ATTACHMENT_NAMESPACE = "tok:chat-attachment";

    /**
     * Posts listener, loader and callback work to the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Being a single thread, it orders room work. A deleteMessage queued after a send runs after
     * it, and join never runs twice at once.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Chat row id to listeners, always touched under synchronized (listeners). Lists are created
     * on demand and stay in the map once empty.
     */
    private static final Map<Integer, List<ChatListener>> listeners = new HashMap<>();
    /**
     * Touched only on the main thread, from onStartLoading, onReset and the runnable that
     * messagesChanged posts, so it needs no lock.
     */
    private static final List<MessagesLoader> loaders = new ArrayList<>();
    /**
     * Rooms joined over the current connection, by vfc id. A room is present only after its join
     * succeeded; syncRooms empties the map.
     */
    private static final Map<String, MultiUserChat> rooms = new HashMap<>();
    /**
     * Message row id to the thread moving its attachment. isDownloading and cancelTransfer find
     * transfers here.
     */
    private static final Map<Long, Thread> transfers = new HashMap<>();
    private static Context context;
    private static ChatDatabase database;
    private static boolean following;
    /**
     * -1 means no chat is on screen; volatile because screens set it from the main thread.
     */
    private static volatile int activeChatId = -1;

    /**
     * Follows the client's connection: each time it signs in, the rooms are listed and joined.
     * With nobody signed in, they are listed as a guest at once.
     */
    public static synchronized void init(Context appContext) {
        // getChat and createMessagesLoader call init on every use. The same application context
        // changes nothing, while a different one closes the old database and opens a new one.
        if (context != appContext.getApplicationContext()) {
            if (database != null) {
                database.close();
            }
            context = appContext.getApplicationContext();
            database = new ChatDatabase(context);
            // With nobody signed in, the rooms are listed over a guest connection right away. A
            // signed-in user's listing waits for CONNECTED below.
            if (!Session.isActive()) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        syncRooms(false);
                    }
                });
            }
        }
        if (!following) {
            following = true;
            // Registered once per process. Every CONNECTED, reconnects included, queues a full
            // listing and join.
            TokTvClient.getInstance().addConnectionListener(new TokTvClient.ConnectionListener() {
                @Override
                public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
                    if (status == TokTvClient.ConnectionStatus.CONNECTED) {
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                syncRooms(true);
                            }
                        });
                    }
                }
            }, true);
        }
    }

    private static SQLiteDatabase db() {
        // Opens the database on first use and returns the same handle afterwards; init must have
        // run.
        return database.getWritableDatabase();
    }

    /** The VFC with this id, as stored; null for a room the server does not have. */
    public static Chat getChat(Context context, String vfcId, boolean refresh) {
        init(context);
        // Reads only the stored row, so a room not yet listed gives null even if the server has
        // it.
        Chat chat = readChat("vfc_id = ?", vfcId);
        if (chat != null && refresh) {
            // The refresh runs later on the worker. The caller gets the stored chat now, and chat
            // listeners get the fresh one.
            fetchChat(context, chat);
        }
        return chat;
    }

    private static Chat readChat(String where, String arg) {
        Cursor c = db().query("chats", null, where, new String[] {arg}, null, null, null);
        try {
            // An empty result means no such room is stored, and the method returns null.
            if (!c.moveToFirst()) {
                return null;
            }
            return new Chat(c.getInt(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("vfc_id")),
                    c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("description")),
                    c.getString(c.getColumnIndexOrThrow("cover_url")), c.getInt(c.getColumnIndexOrThrow("member_count")),
                    c.getInt(c.getColumnIndexOrThrow("loaded")) != 0);
        } finally {
            c.close();
        }
    }

    /** Reads the room's name, description and members again. */
    public static void fetchChat(Context context, Chat chat) {
        refreshChat(context, chat, false, null);
    }

    /** Joins the room if need be; the room sends its recent history on joining. */
    public static void fetchMessages(Context context, final Chat chat) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Does nothing when the room is already joined. A failure, such as not being
                    // connected, is only logged.
                    join(chat.getVfcId());
                } catch (Exception e) {
                    Log.w(LOG_TAG, "unable to join " + chat.getVfcId(), e);
                }
            }
        });
    }

    /** Reads the room's details again (rejoining it first when asked); the callback may be null. */
    public static void refreshChat(Context context, final Chat chat, final boolean rejoin, final ChatCallback<Chat> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rejoin) {
                        // Removing and leaving under the lock means no send picks up the room
                        // being left. join then builds a new MultiUserChat with fresh listeners.
                        synchronized (rooms) {
                            MultiUserChat room = rooms.remove(chat.getVfcId());
                            if (room != null) {
                                room.leave();
                            }
                        }
                        join(chat.getVfcId());
                    }
                    // Reads over the signed-in connection. With no connection it throws, and the
                    // callback gets onError.
                    final Chat updated = refreshInfo(chat.getVfcId());
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(updated);
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.w(LOG_TAG, "unable to refresh " + chat.getVfcId(), e);
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /** The chat on screen. */
    public static void setActiveChat(Chat chat) {
        activeChatId = chat.getId();
    }

    public static void clearActiveChat(Chat chat) {
        // Clears only when the closing screen's chat is the active one, so a chat set by a newer
        // screen is kept.
        if (activeChatId == chat.getId()) {
            activeChatId = -1;
        }
    }

    public static void addChatListener(int chatId, ChatListener listener) {
        synchronized (listeners) {
            List<ChatListener> list = listeners.get(chatId);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(chatId, list);
            }
            list.add(listener);
        }
    }

    public static void removeChatListener(int chatId, ChatListener listener) {
        synchronized (listeners) {
            List<ChatListener> list = listeners.get(chatId);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /** The chat's last messages (at most limit), oldest first, loaded again on every change. */
    public static Loader<Cursor> createMessagesLoader(Context context, int chatId, int limit) {
        init(context);
        // Registers itself for change notices only once started; see onStartLoading.
        return new MessagesLoader(context, chatId, limit);
    }

    public static void sendText(Context context, Chat chat, String text) {
        // The row is inserted on the caller's thread before sending, so the message shows at once
        // as WIP. send then runs on the worker.
        ContentValues values = outgoing(chat, "text");
        values.put("text", text);
        send(chat, insert(values));
    }

    public static void sendPicture(Context context, Chat chat, String uri, int width, int height, int difficulty, byte[] thumbnail) {
        ContentValues values = outgoing(chat, "picture");
        values.put("local_uri", uri);
        // the picked file's own type, read from its header
        android.graphics.BitmapFactory.Options picked = new android.graphics.BitmapFactory.Options();
        // Only the header is decoded: outMimeType is filled without loading the picture into
        // memory.
        picked.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            android.graphics.BitmapFactory.decodeStream(in, null, picked);
        } catch (Exception e) {
            Log.w(LOG_TAG, "unable to read " + uri, e);
        }
        // If the file cannot be read or its type is unknown, the message is labelled image/jpeg.
        values.put("mime_type", picked.outMimeType != null ? picked.outMimeType : "image/jpeg");
        values.put("width", width);
        values.put("height", height);
        // The difficulty argument is stored in the rotation column, and attachmentElement sends it
        // as the rotation attribute.
        values.put("rotation", difficulty);
        values.put("thumbnail", thumbnail);
        // The preview size is the thumbnail's own; a 160×120 thumbnail gives preview_width 160 and
        // preview_height 120.
        if (thumbnail != null) {
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, bounds);
            values.put("preview_width", bounds.outWidth);
            values.put("preview_height", bounds.outHeight);
        }
        // The insert happens here and the file is read later, on the transfer thread.
        upload(chat, insert(values));
    }

    public static void sendSound(Context context, Chat chat, String path, String fileName, String mimeType, String vfcId) {
        ContentValues values = outgoing(chat, "sound");
        // The file path is stored as a file URI, so upload opens it through the content resolver
        // just like a picked picture.
        values.put("local_uri", Uri.fromFile(new File(path)).toString());
        values.put("file_name", fileName);
        values.put("mime_type", mimeType);
        upload(chat, insert(values));
    }

    /** Sends a message that failed again (uploading its attachment first when it has none on the server). */
    public static void resendMessage(Context context, Chat chat, Message message) {
        // Moves the row out of ERROR at once, so the screen shows it in progress again.
        setStatus(message.getId(), Message.Status.WIP);
        Message.Content content = message.getContent();
        // An attachment without a url never finished uploading, so it goes up again. Text, and
        // attachments already on the server, are only sent again.
        if (content instanceof Message.Content.Attachment && ((Message.Content.Attachment) content).getUrl() == null) {
            upload(chat, message.getId());
        } else {
            send(chat, message.getId());
        }
    }

    /**
     * Deletes the message here and, when remote, from the other members' devices too, withdrawing
     * it with a delete-message element.
     */
    public static void deleteMessage(Context context, final Chat chat, final Message message, final boolean remote,
                                     final ChatCallback<Void> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (remote) {
                        // sent after any send of the message queued before it; the room's echo
                        // of it removes the message here too, should its echo come back first
                        try {
                            // The withdrawal names the room and the message's stanza id, which the
                            // members' devices delete by, as onRoomMessage does.
                            org.jivesoftware.smack.packet.Message withdrawal = new org.jivesoftware.smack.packet.Message();
                            withdrawal.addExtension(new DeleteMessageExtension(DeleteMessageExtension.Type.GROUPCHAT,
                                    roomJid(chat.getVfcId()).toString(), message.getStanzaId()));
                            room(chat.getVfcId()).sendMessage(withdrawal);
                        } catch (Exception e) {
                            // a message the room never had needs no withdrawal
                            if (message.getStatus() == Message.Status.OK) {
                                throw e;
                            }
                        }
                    }
                    // When the withdrawal's echo arrived first, the row is already gone and this
                    // delete affects nothing.
                    db().delete("messages", "_id = ?", new String[] {String.valueOf(message.getId())});
                    messagesChanged(chat.getId());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is called without a null check, so callers must pass
                            // one.
                            callback.onSuccess(null);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /** Fetches the attachment of a received message into the app's files. */
    public static void downloadAttachment(final Context context, final Chat chat, final Message message) {
        // The cast restricts this to attachment messages.
        final Message.Content.Attachment content = (Message.Content.Attachment) message.getContent();
        transfer(message.getId(), new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(content.getUrl()).openConnection();
                    // Files go into files/chat-media, named after the row id and the URL's last
                    // segment; message 42 with a URL ending in /photo.jpg is saved as
                    // 42-photo.jpg.
                    File file = new File(new File(context.getFilesDir(), "chat-media"),
                            message.getId() + "-" + Uri.parse(content.getUrl()).getLastPathSegment());
                    file.getParentFile().mkdirs();
                    // When the server gives no length this is -1, and copy then reports no
                    // progress.
                    long size = connection.getContentLength();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, size, message.getId());
                    }
                    ContentValues values = new ContentValues();
                    values.put("local_uri", Uri.fromFile(file).toString());
                    // local_uri is set only after the whole body was copied. A cancelled or failed
                    // download leaves the row without it.
                    db().update("messages", values, "_id = ?", new String[] {String.valueOf(message.getId())});
                } catch (Exception e) {
                    Log.w(LOG_TAG, "download of message " + message.getId() + " stopped", e);
                } finally {
                    // The loaders reload whether the download succeeded or not, so the screen
                    // drops its download state.
                    messagesChanged(chat.getId());
                }
            }
        });
    }

    public static boolean isDownloading(Message message) {
        synchronized (transfers) {
            // Only incoming messages count, so the upload of the user's own message does not show
            // as a download.
            return message.getDirection() == Message.Direction.IN && transfers.containsKey(message.getId());
        }
    }

    /** Stops the message's upload or download; then runs done on the main thread. */
    public static void cancelTransfer(Message message, final Runnable done) {
        final Thread thread;
        synchronized (transfers) {
            // Taken out of the map under the lock, so isDownloading turns false at once and
            // transfer's cleanup finds nothing to remove.
            thread = transfers.remove(message.getId());
        }
        // Waiting for the transfer to end blocks, so it happens off the caller's thread. done runs
        // after the transfer's last writes, such as its ERROR status.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no running transfer, done is still posted.
                if (thread != null) {
                    thread.interrupt();
                    try {
                        thread.join();
                    } catch (InterruptedException ignored) {
                        // go on
                    }
                }
                mainHandler.post(done);
            }
        }).start();
    }

    private static ContentValues outgoing(Chat chat, String kind) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.getId());
        // A random 12-character id becomes the stanza's id when sending. The room's echo is
        // matched back to this row by chat and stanza id.
        values.put("stanza_id", StringUtils.randomString(12));
        values.put("date", System.currentTimeMillis());
        values.put("direction", Message.Direction.OUT.name());
        values.put("status", Message.Status.WIP.name());
        User user = Session.getCurrentUser();
        // sender is null when nobody is signed in.
        values.put("sender", user != null ? user.getUsername() : null);
        values.put("kind", kind);
        return values;
    }

    private static long insert(ContentValues values) {
        // Returns the new row id, which send, upload and the "cm-" progress key all use.
        long id = db().insert("messages", null, values);
        messagesChanged(values.getAsInteger("chat_id"));
        return id;
    }

    private static Message readMessage(long id) {
        Cursor c = db().query("messages", null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? Message.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    private static void setStatus(long id, Message.Status status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        db().update("messages", values, "_id = ?", new String[] {String.valueOf(id)});
        // Reads the row back to learn its chat. A row deleted meanwhile gives null, and no reload
        // happens.
        Message message = readMessage(id);
        if (message != null) {
            messagesChanged(message.getChatId());
        }
    }

    /** Sends the stored message to its room; the room's echo settles it. */
    private static void send(final Chat chat, final long id) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Message message = readMessage(id);
                // A message deleted before the worker reached it is not sent.
                if (message == null) {
                    return;
                }
                try {
                    org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
                    // Reuses the stored stanza id, so the room's echo settles this row.
                    stanza.setStanzaId(message.getStanzaId());
                    Message.Content content = message.getContent();
                    if (content instanceof Message.Content.Text) {
                        stanza.setBody(((Message.Content.Text) content).getText());
                    } else {
                        // An attachment travels as its download URL in the body, with its details
                        // in the extension element.
                        stanza.setBody(((Message.Content.Attachment) content).getUrl());
                        stanza.addExtension(attachmentElement(content));
                    }
                    // Throws when the room is not joined, which marks the row ERROR. A successful
                    // send leaves the row WIP until the echo.
                    room(chat.getVfcId()).sendMessage(stanza);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "unable to send message " + id, e);
                    setStatus(id, Message.Status.ERROR);
                }
            }
        });
    }

    private static StandardExtensionElement attachmentElement(Message.Content content) {
        StandardExtensionElement.Builder element = StandardExtensionElement.builder(ATTACHMENT, ATTACHMENT_NAMESPACE);
        Message.Content.Attachment attachment = (Message.Content.Attachment) content;
        if (attachment.getMimeType() != null) {
            // A missing MIME type sends no mime-type attribute, so the receiving row stores null.
            element.addAttribute("mime-type", attachment.getMimeType());
        }
        if (content instanceof Message.Content.Picture) {
            Message.Content.Picture picture = (Message.Content.Picture) content;
            element.addAttribute("type", "picture");
            element.addAttribute("width", String.valueOf(picture.getWidth()));
            element.addAttribute("height", String.valueOf(picture.getHeight()));
            element.addAttribute("rotation", String.valueOf(picture.getRotation()));
            if (picture.getThumbnail() != null) {
                // The thumbnail bytes go as Base64 text without line breaks; onRoomMessage decodes
                // them back.
                element.addElement("thumbnail", Base64.encodeToString(picture.getThumbnail(), Base64.NO_WRAP));
            }
        } else {
            // Every attachment that is not a picture is sent as a sound.
            element.addAttribute("type", "sound");
            element.addAttribute("file-name", ((Message.Content.Sound) content).getFileName());
        }
        return element.build();
    }

    /** Puts the attachment on the server's file share, then sends the message with its address. */
    private static void upload(final Chat chat, final long id) {
        transfer(id, new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = readMessage(id);
                    Message.Content.Attachment content = (Message.Content.Attachment) message.getContent();
                    byte[] data;
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(content.getLocalUri()))) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Reading the file reports no progress, since id -1 turns reporting off.
                        // The whole file is held in memory for the PUT.
                        copy(in, bytes, -1, -1);
                        data = bytes.toByteArray();
                    }
                    // A picture is named from its stanza id and MIME subtype; image/png becomes
                    // "picture-<stanza id>.png".
                    String name = content instanceof Message.Content.Sound ? ((Message.Content.Sound) content).getFileName()
                            : "picture-" + message.getStanzaId() + "." + content.getMimeType().substring(content.getMimeType().indexOf('/') + 1);
                    HttpFileUploadManager uploads = HttpFileUploadManager.getInstanceFor(connection());
                    // The upload service is looked up once per connection; later uploads reuse it.
                    if (!uploads.isUploadServiceDiscovered()) {
                        uploads.discoverUploadService();
                    }
                    // The server hands out a slot for this name, size and type, with a PUT URL for
                    // the bytes and a GET URL for the members.
                    Slot slot = uploads.requestSlot(name, data.length, content.getMimeType());
                    HttpURLConnection put = (HttpURLConnection) slot.getPutUrl().openConnection();
                    put.setRequestMethod("PUT");
                    put.setDoOutput(true);
                    // A fixed-length body sets Content-Length and streams the bytes instead of
                    // buffering a second copy; copy reports progress per buffer.
                    put.setFixedLengthStreamingMode(data.length);
                    put.setRequestProperty("Content-Type", content.getMimeType());
                    for (Map.Entry<String, String> header : slot.getHeaders().entrySet()) {
                        put.setRequestProperty(header.getKey(), header.getValue());
                    }
                    try (OutputStream out = put.getOutputStream()) {
                        copy(new java.io.ByteArrayInputStream(data), out, data.length, id);
                    }
                    // Any status outside 200–299 fails the upload; 413, for instance, gives 4.
                    if (put.getResponseCode() / 100 != 2) {
                        throw new java.io.IOException("upload refused: HTTP " + put.getResponseCode());
                    }
                    // This catches a cancel that came after the copy finished, so the url is not
                    // stored and the message is not sent.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("transfer canceled");
                    }
                    ContentValues values = new ContentValues();
                    values.put("url", slot.getGetUrl().toString());
                    db().update("messages", values, "_id = ?", new String[] {String.valueOf(id)});
                    // The message itself goes out on the worker, after anything queued before it.
                    send(chat, id);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "upload of message " + id + " stopped", e);
                    // Every failure, including a cancel, leaves the row in ERROR so it can be
                    // resent.
                    setStatus(id, Message.Status.ERROR);
                }
            }
        });
    }

    private static void transfer(final long id, final Runnable work) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    synchronized (transfers) {
                        // A thread removes only its own entry. A newer transfer of the same
                        // message, such as a resend, keeps its place.
                        if (transfers.get(id) == Thread.currentThread()) {
                            transfers.remove(id);
                        }
                    }
                }
            }
        });
        // The thread is registered before it starts, so its finally block finds it. A second
        // transfer for the same id replaces the first in the map.
        synchronized (transfers) {
            transfers.put(id, thread);
        }
        thread.start();
    }

    /** Copies, reporting progress under "cm-" + id when the size is known; stops when interrupted. */
    private static void copy(InputStream in, OutputStream out, long size, long id) throws Exception {
        byte[] buf = new byte[8192];
        long done = 0;
        // Reads until the end of the stream, which read signals with -1.
        for (int n; (n = in.read(buf)) >= 0; ) {
            // Checked before each write, so a cancel stops within one 8 KB buffer.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("transfer canceled");
            }
            out.write(buf, 0, n);
            done += n;
            // Progress needs both a known size and a message id. With a size of 32768, a first
            // buffer of 8192 bytes reports 25. The product is computed in long, so large files do
            // not overflow.
            if (size > 0 && id >= 0) {
                ProgressRegistry.report("cm-" + id, (int) (done * 100 / size));
            }
        }
    }

    private static XMPPTCPConnection connection() throws Exception {
        XMPPTCPConnection connection = TokTvClient.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("not connected");
        }
        return connection;
    }

    private static EntityBareJid roomJid(String vfcId) throws Exception {
        return JidCreate.entityBareFrom(vfcId + "@conference." + AppConfig.chatServerDomain);
    }

    private static MultiUserChat room(String vfcId) throws Exception {
        synchronized (rooms) {
            MultiUserChat room = rooms.get(vfcId);
            if (room == null) {
                // A room is usable only after join succeeded, so sending to or withdrawing from an
                // unjoined room fails here.
                throw new IllegalStateException("not in " + vfcId);
            }
            return room;
        }
    }

    /**
     * Lists the service's rooms and stores them; signed in, joins each, else lists them over a
     * short guest connection of its own.
     */
    private static void syncRooms(boolean signedIn) {
        synchronized (rooms) {
            // Emptied first, so join runs anew over the current connection instead of skipping
            // rooms kept from an earlier one.
            rooms.clear();
        }
        XMPPTCPConnection guest = null;
        try {
            // A guest connection exists only when nobody is signed in; it lists rooms but joins
            // none.
            XMPPTCPConnection connection = signedIn ? connection() : (guest = TokTvClient.getInstance().connectAsGuest());
            List<HostedRoom> hosted = MultiUserChatManager.getInstanceFor(connection)
                    .getHostedRooms(JidCreate.domainBareFrom("conference." + AppConfig.chatServerDomain));
            for (HostedRoom room : hosted) {
                String vfcId = room.getJid().getLocalpart().toString();
                // Every hosted room gets or updates its row. With no signed-in user, this is all
                // that happens.
                refreshInfo(connection, vfcId);
                if (signedIn) {
                    join(vfcId);
                    // The room is read again after joining, when its member count includes the
                    // user.
                    refreshInfo(vfcId);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "unable to list the rooms", e);
        } finally {
            if (guest != null) {
                // The guest connection is closed whether or not the listing worked.
                guest.disconnect();
            }
        }
    }

    private static void join(final String vfcId) throws Exception {
        synchronized (rooms) {
            // The check and the put below take the lock separately. All callers run on the single
            // worker, so no two joins of one room overlap.
            if (rooms.containsKey(vfcId)) {
                return;
            }
        }
        final MultiUserChat room = MultiUserChatManager.getInstanceFor(connection()).getMultiUserChat(roomJid(vfcId));
        // The listeners are added before joining, so the history the room sends on join is caught
        // and stored.
        room.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(org.jivesoftware.smack.packet.Message message) {
                onRoomMessage(vfcId, room, message);
            }
        });
        room.addParticipantListener(new PresenceListener() {
            @Override
            public void processPresence(Presence presence) {
                // Each member's presence change queues a reread of the room, keeping member_count
                // current.
                refreshLater(vfcId);
            }
        });
        // The nickname is the signed-in username; onRoomMessage compares against it to spot the
        // user's own messages.
        room.join(Resourcepart.from(Session.getCurrentUser().getUsername()));
        synchronized (rooms) {
            // The room is stored only after join succeeded, so a failed join is tried again on the
            // next call.
            rooms.put(vfcId, room);
        }
    }

    private static void refreshLater(final String vfcId) {
        // Runs on the worker, so Smack's listener thread does not wait on a server request.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshInfo(vfcId);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "unable to refresh " + vfcId, e);
                }
            }
        });
    }

    /** Stores the room's name, description, cover and member count, and tells the chat's listeners. */
    private static Chat refreshInfo(String vfcId) throws Exception {
        return refreshInfo(connection(), vfcId);
    }

    private static Chat refreshInfo(XMPPTCPConnection connection, String vfcId) throws Exception {
        // Asks the server for the room's details over the given connection, which is the guest
        // connection during a guest listing.
        RoomInfo info = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(roomJid(vfcId));
        ContentValues values = new ContentValues();
        values.put("vfc_id", vfcId);
        values.put("name", info.getName());
        values.put("description", info.getDescription());
        // the cover picture's address, which the server's rooms offer in their disco#info form
        FormField cover = info.getForm() != null ? info.getForm().getField("toktv#cover_url") : null;
        // Stores the field's first value, or null when the room has no form, no such field or no
        // value.
        values.put("cover_url", cover != null && !cover.getValues().isEmpty() ? cover.getValues().get(0) : null);
        // A negative occupant count is stored as 0.
        values.put("member_count", Math.max(0, info.getOccupantsCount()));
        values.put("loaded", 1);
        // An update that matches no row means the room is new, so the row is inserted instead.
        if (db().update("chats", values, "vfc_id = ?", new String[] {vfcId}) == 0) {
            db().insert("chats", null, values);
        }
        final Chat chat = readChat("vfc_id = ?", vfcId);
        // The listeners are copied under the lock and called later on the main thread, where they
        // may add or remove listeners freely.
        final List<ChatListener> current = new ArrayList<>();
        synchronized (listeners) {
            List<ChatListener> list = listeners.get(chat.getId());
            if (list != null) {
                current.addAll(list);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChatListener listener : current) {
                    listener.onChatUpdated(chat);
                }
            }
        });
        return chat;
    }

    /** Stores what a room sends: members' messages, the echo of the user's own, withdrawals. */
    private static void onRoomMessage(String vfcId, MultiUserChat room, org.jivesoftware.smack.packet.Message stanza) {
        Chat chat = readChat("vfc_id = ?", vfcId);
        MUCUser mucUser = MUCUser.from(stanza);
        if (chat == null) {
            // Messages from a room with no stored row are ignored.
            return;
        }
        // A room status carrying code 104 queues a reread of the room's details.
        if (mucUser != null && mucUser.getStatus().contains(MUCUser.Status.create(104))) {
            refreshLater(vfcId);
        }
        // A withdrawal deletes the matching message by stanza id. A withdrawal stanza without a
        // body then stops at the check below.
        StandardExtensionElement withdrawal = stanza.getExtension("delete-message", "tok:chat-delete");
        if (withdrawal != null) {
            db().delete("messages", "chat_id = ? AND stanza_id = ?",
                    new String[] {String.valueOf(chat.getId()), withdrawal.getAttributeValue("id")});
            messagesChanged(chat.getId());
        }
        Resourcepart nick = stanza.getFrom() != null ? stanza.getFrom().getResourceOrNull() : null;
        // Stanzas without a body, without a sender nickname or without an id are not stored.
        if (stanza.getBody() == null || nick == null || stanza.getStanzaId() == null) {
            return;
        }
        // Own means sent under the user's nickname in this room.
        boolean own = nick.equals(room.getNickname());
        if (own) {
            ContentValues settled = new ContentValues();
            settled.put("status", Message.Status.OK.name());
            // The echo of a stored outgoing row marks it OK and ends here. When no row matches,
            // for example one sent from another device, the message is stored below as outgoing.
            if (db().update("messages", settled, "chat_id = ? AND stanza_id = ?",
                    new String[] {String.valueOf(chat.getId()), stanza.getStanzaId()}) > 0) {
                messagesChanged(chat.getId());
                return;
            }
        }
        DelayInformation delay = DelayInformation.from(stanza);
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.getId());
        values.put("stanza_id", stanza.getStanzaId());
        // History replayed on joining carries its original time in a delay element; live messages
        // take the arrival time.
        values.put("date", delay != null ? delay.getStamp().getTime() : System.currentTimeMillis());
        values.put("direction", (own ? Message.Direction.OUT : Message.Direction.IN).name());
        values.put("status", Message.Status.OK.name());
        values.put("sender", nick.toString());
        StandardExtensionElement attachment = stanza.getExtension(ATTACHMENT, ATTACHMENT_NAMESPACE);
        if (attachment == null) {
            values.put("kind", "text");
            values.put("text", stanza.getBody());
        } else {
            // kind takes the type attribute, "picture" or "sound", matching the kinds outgoing
            // rows use.
            values.put("kind", attachment.getAttributeValue("type"));
            values.put("url", stanza.getBody());
            values.put("mime_type", attachment.getAttributeValue("mime-type"));
            values.put("file_name", attachment.getAttributeValue("file-name"));
            // Missing or non-numeric attributes store null.
            putInteger(values, "width", attachment.getAttributeValue("width"));
            putInteger(values, "height", attachment.getAttributeValue("height"));
            putInteger(values, "rotation", attachment.getAttributeValue("rotation"));
            StandardExtensionElement thumbnail = attachment.getFirstElement("thumbnail");
            if (thumbnail != null) {
                byte[] bytes = Base64.decode(thumbnail.getText(), Base64.DEFAULT);
                values.put("thumbnail", bytes);
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                values.put("preview_width", bounds.outWidth);
                values.put("preview_height", bounds.outHeight);
            }
        }
        // A repeated chat and stanza id, such as history replayed on rejoining, is ignored and
        // returns -1, so nothing reloads.
        if (db().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            messagesChanged(chat.getId());
        }
    }

    private static void putInteger(ContentValues values, String column, String value) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both become null.
            values.put(column, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            values.putNull(column);
        }
    }

    private static void messagesChanged(final int chatId) {
        // May be called from any thread. The loaders are reached on the main thread, which owns
        // the loaders list.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessagesLoader loader : new ArrayList<>(loaders)) {
                    if (loader.chatId == chatId) {
                        // A started loader reloads at once; a stopped one keeps the change and
                        // reloads when started again.
                        loader.onContentChanged();
                    }
                }
            }
        });
    }

    private static class MessagesLoader extends AsyncTaskLoader<Cursor> {
        private final int chatId;
        private final int limit;
        private Cursor cursor;

        MessagesLoader(Context context, int chatId, int limit) {
            super(context);
            this.chatId = chatId;
            this.limit = limit;
        }

        @Override
        public Cursor loadInBackground() {
            // The inner query takes the newest rows and the outer one puts them oldest first; with
            // limit 50 and 120 messages, messages 71 to 120 come back in order. _id breaks ties
            // between equal dates.
            Cursor c = db().rawQuery("SELECT * FROM (SELECT * FROM messages WHERE chat_id = ? ORDER BY date DESC, _id DESC "
                    + "LIMIT ?) ORDER BY date ASC, _id ASC", new String[] {String.valueOf(chatId), String.valueOf(limit)});
            // Counting runs the query here in the background, so the main thread does not run it
            // when the cursor is first used.
            c.getCount();
            return c;
        }

        @Override
        public void deliverResult(Cursor data) {
            // After a reset nobody will take the cursor, so it is closed here.
            if (isReset()) {
                if (data != null) {
                    data.close();
                }
                return;
            }
            Cursor old = cursor;
            cursor = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            // The old cursor is closed only after the new one is delivered, so the screen never
            // holds a closed cursor.
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // The loader registers here, so messagesChanged reaches it while it is started.
            if (!loaders.contains(this)) {
                loaders.add(this);
            }
            if (cursor != null) {
                deliverResult(cursor);
            }
            // Reloads when a change arrived while stopped, or when nothing has been loaded yet.
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            // Unregisters, so messagesChanged no longer reaches a loader that has been reset.
            loaders.remove(this);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }
}
