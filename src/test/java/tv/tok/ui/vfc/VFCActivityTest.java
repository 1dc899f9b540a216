/*
 * Tests the chat room screen of the user carla with real XMPP traffic through the ChatServer rule.
 * openTheChat registers three users and has admin create the room. dino joins on his own Smack
 * connection, with a listener collecting every room message into dinoReceived. carla is then
 * signed in through the app, and the test waits until the app's Chat reports three members before
 * opening the activity on "curva". Tests type, attach or receive messages and read the results
 * from cells drawn fresh from the list adapter or from what dino collected. leave tears down the
 * activity and both raw connections.
 */
package tv.tok.ui.vfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.ChatServer.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.httpfileupload.element.Slot;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.tok.AppConfig;
import tv.tok.ChatServer;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.emojicon.EmojiPopup;
import tv.tok.progress.ProgressRegistry;

/**
 * The chat screen of the user carla in the room "curva", with dino, another member, on his own
 * XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class VFCActivityTest {
    @Rule public ChatServer chatServer = new ChatServer();

    private Application app;
    /**
     * Used only to create the room.
     */
    private XMPPTCPConnection admin;
    private XMPPTCPConnection dino;
    private MultiUserChat dinosRoom;
    /**
     * Filled by the room listener on Smack's thread and read by the test thread, so both sides
     * synchronize on the list.
     */
    private final List<Message> dinoReceived = new ArrayList<>();
    private ActivityController<VFCActivity> controller;
    private VFCActivity activity;
    private ListView list;

    @Before
    public void openTheChat() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TokTv.init(app);
        // Location and storage permissions are granted before the activity exists.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String user : new String[] {"admin", "carla", "dino"}) {
            // All three users exist on the server before anyone logs in.
            ChatServer.register(user);
        }
        admin = ChatServer.connection("admin");
        admin.connect().login();
        ChatServer.createRoom(admin, "curva", "South stand", "Match day chat");
        dino = ChatServer.connection("dino");
        dino.connect().login();
        // The room address is the room name at the conference subdomain of
        // AppConfig.chatServerDomain.
        dinosRoom = MultiUserChatManager.getInstanceFor(dino)
                .getMultiUserChat(JidCreate.entityBareFrom("curva@conference." + AppConfig.chatServerDomain));
        // The listener is attached before the join, so no message sent after joining is missed.
        dinosRoom.addMessageListener(message -> {
            synchronized (dinoReceived) {
                dinoReceived.add(message);
            }
        });
        dinosRoom.join(Resourcepart.from("dino"));

        ChatServer.signIn(app, "carla", true);
        // Three members are admin, dino and carla, so carla is in the room before the screen
        // opens.
        await(() -> {
            Chat chat = ChatManager.getChat(app, "curva", false);
            return chat != null && chat.getMemberCount() == 3;
        });
        Intent intent = new Intent(app, VFCActivity.class).putExtra("vfcId", "curva");
        controller = Robolectric.buildActivity(VFCActivity.class, intent).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.toktv_vfc_messages);
    }

    /** Closing the screen stops its loader, which would otherwise read the next test's chats. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
        dino.disconnect();
        admin.disconnect();
    }

    /** The cell the list shows for the message at position (drawn anew from the adapter). */
    private View cell(int position) {
        // A null convertView makes the adapter inflate a new cell that holds the adapter's current
        // data. Tests call this again inside await to see updates.
        return list.getAdapter().getView(position, null, list);
    }

    private String lastCaption() {
        int count = list.getAdapter().getCount();
        // Null while the list is empty; otherwise the caption of the last cell.
        return count == 0 ? null : ((TextView) cell(count - 1).findViewById(R.id.toktv_message)).getText().toString();
    }

    private Message dinoGot(String bodyStart) {
        synchronized (dinoReceived) {
            for (Message message : dinoReceived) {
                // In a multi-user chat the sender's resource is the nickname, so this keeps
                // carla's messages and skips dino's own echoes.
                if (message.getBody() != null && message.getBody().startsWith(bodyStart)
                        && message.getFrom().getResourceOrEmpty().toString().equals("carla")) return message;
            }
        }
        return null;
    }

    private EditText edit() {
        return (EditText) activity.findViewById(R.id.toktv_chat_message_edit);
    }

    private View send() {
        return activity.findViewById(R.id.toktv_chat_send);
    }

    @Test
    public void textsGoToTheRoomAndComeFromIt() throws Exception {
        // The spaces around the text test trimming. The send button enables asynchronously, so the
        // test waits for it.
        edit().setText("  Forza ragazzi!  ");
        await(() -> send().isEnabled());
        send().performClick();
        assertEquals("", edit().getText().toString());
        // The text is expected trimmed and prefixed with the sender. The wait also requires the
        // message view's alpha to be 1, not just the text to be present.
        await(() -> "carla Forza ragazzi!".equals(lastCaption()) && cell(list.getAdapter().getCount() - 1)
                .findViewById(R.id.toktv_message).getAlpha() == 1f);
        // dino receives the trimmed body.
        assertEquals("Forza ragazzi!", await(() -> dinoGot("Forza")).getBody());

        // A message dino sends shows up in carla's list under his nickname.
        dinosRoom.sendMessage("Sempre!");
        await(() -> "dino Sempre!".equals(lastCaption()));
    }

    @Test
    public void blankOverlongAndOfflineTextsAreNotSent() throws Exception {
        edit().setText("   ");
        // Whitespace alone keeps send disabled at once, without waiting.
        assertFalse(send().isEnabled());

        StringBuilder overlong = new StringBuilder();
        // 1001 characters are expected to be refused: the click leaves the text in the field and
        // adds no row.
        for (int i = 0; i < 1001; i++) overlong.append('x');
        edit().setText(overlong);
        await(() -> send().isEnabled());
        send().performClick();
        assertEquals(1001, edit().getText().length());
        ChatServer.await(() -> true);
        assertEquals(0, list.getAdapter().getCount());

        // Once the server stops, send is disabled and drawn at 0.25 alpha.
        chatServer.stopServer();
        await(() -> !send().isEnabled());
        assertEquals(0.25f, send().getAlpha(), 0.001f);
    }

    @Test
    public void anEmojiGoesInAtTheCursor() throws Exception {
        edit().setText("Hi!");
        // The cursor sits between "Hi" and "!", so the emoji must be inserted there rather than
        // appended.
        edit().setSelection(2);
        activity.findViewById(R.id.toktv_chat_emoji).performClick();
        // The popup is read from the private emojiPopup field and shown at once. Its second child
        // is the grid, and clicking item 0 inserts that item's characters.
        Field field = VFCActivity.class.getDeclaredField("emojiPopup");
        field.setAccessible(true);
        EmojiPopup popup = (EmojiPopup) field.get(activity);
        popup.showNow();
        GridView grid = (GridView) ((LinearLayout) popup.getContentView()).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi\uD83D\uDE00!", edit().getText().toString());
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        // Writes into the app's cache directory and returns a file Uri for the picker's answer.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] picture(int width, int height, boolean noise) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same bytes on every run. Random opaque pixels compress poorly, so
        // the 1000 by 1000 noise picture makes a large PNG, while solid red stays small.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, noise ? random.nextInt() | 0xff000000 : Color.RED);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Attaches the file through the attachments panel and the system picker's answer. */
    private void attach(int button, Uri uri) {
        activity.findViewById(R.id.toktv_chat_attachment).performClick();
        activity.findViewById(button).performClick();
        // The picker must have been started for a result with ACTION_GET_CONTENT; its answer
        // carries the Uri as data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static boolean shows(View cell, int id) {
        return cell.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static byte[] get(String url) throws Exception {
        // A plain GET, read 8192 bytes at a time until end of stream.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void aPictureIsUploadedForTheRoomAndOnesReceivedAreDownloaded() throws Exception {
        byte[] bytes = picture(64, 48, false);
        attach(R.id.toktv_attach_picture, file("goal.png", bytes));
        await(() -> activity.findViewById(R.id.toktv_chat_attach_picture).getVisibility() == View.VISIBLE);
        send().performClick();

        // Waits for the single row to hide both its cancel and upload buttons, meaning the upload
        // has ended. The progress bar must be hidden too.
        View sent = await(() -> list.getAdapter().getCount() == 1 && !shows(cell(0), R.id.toktv_chat_attachment_cancel)
                && !shows(cell(0), R.id.toktv_chat_attachment_upload) ? cell(0) : null);
        assertFalse(shows(sent, R.id.toktv_chat_attachment_progress));
        // dino receives the download URL as the body, with an attachment extension giving type,
        // MIME type and width. The downloaded bytes must equal the original PNG exactly.
        Message message = await(() -> dinoGot("http://127.0.0.1"));
        StandardExtensionElement attachment = message.getExtension("attachment", "tok:chat-attachment");
        assertEquals("picture", attachment.getAttributeValue("type"));
        assertEquals("image/png", attachment.getAttributeValue("mime-type"));
        assertTrue(message.getBody().endsWith(".png"));
        assertEquals("64", attachment.getAttributeValue("width"));
        assertArrayEquals(bytes, get(message.getBody()));

        byte[] dinos = picture(32, 32, false);
        // dino uploads his own picture by hand: he requests a slot, then PUTs to its URL with the
        // slot's headers, and the server must answer 201.
        Slot slot = HttpFileUploadManager.getInstanceFor(dino).requestSlot("save.png", dinos.length, "image/png");
        HttpURLConnection put = (HttpURLConnection) slot.getPutUrl().openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "image/png");
        for (java.util.Map.Entry<String, String> header : slot.getHeaders().entrySet()) {
            put.setRequestProperty(header.getKey(), header.getValue());
        }
        put.getOutputStream().write(dinos);
        assertEquals(201, put.getResponseCode());
        // The body is the slot's GET URL, and the extension gives 32 by 32 dimensions and an 8 by
        // 8 thumbnail in Base64 without line breaks.
        Message picture = dinosRoom.createMessage();
        picture.setBody(slot.getGetUrl().toString());
        picture.addExtension(StandardExtensionElement.builder("attachment", "tok:chat-attachment")
                .addAttribute("type", "picture").addAttribute("width", "32").addAttribute("height", "32")
                .addElement("thumbnail", Base64.encodeToString(picture(8, 8, false), Base64.NO_WRAP)).build());
        dinosRoom.sendMessage(picture);

        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.ViewActivity");
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, images);
        View received = await(() -> list.getAdapter().getCount() == 2 ? cell(1) : null);
        // A received picture that is not yet downloaded shows its download button.
        assertTrue(shows(received, R.id.toktv_chat_attachment_download));
        shadowOf(activity).clearNextStartedActivities(); // the picker's
        received.findViewById(R.id.toktv_chat_cell_picture_pv).performClick(); // only its thumbnail is here
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The cancel button shows at once. Once both buttons are gone from a freshly drawn cell,
        // the download has finished.
        received.findViewById(R.id.toktv_chat_attachment_download).performClick();
        assertTrue(shows(received, R.id.toktv_chat_attachment_cancel));
        await(() -> !shows(cell(1), R.id.toktv_chat_attachment_download) && !shows(cell(1), R.id.toktv_chat_attachment_cancel));

        // the downloaded copy opens in an image viewer
        View downloaded = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets the list lay its rows out
            // List children are indexed from the first visible position, so this picks the
            // on-screen row for position 1. It is accepted only once its picture has a click
            // listener.
            View row = list.getChildAt(1 - list.getFirstVisiblePosition());
            return row != null && row.findViewById(R.id.toktv_chat_cell_picture_pv).hasOnClickListeners()
                    ? row.findViewById(R.id.toktv_chat_cell_picture_pv) : null;
        });
        downloaded.performClick();
        // The app wraps the view intent in a chooser; the inner ACTION_VIEW must point at the
        // saved .png.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(".png"));
    }

    /** dino's picture with this id, not yet downloaded. */
    private static tv.tok.chat.Message receivedPicture(long id) {
        // One row with the columns Message.fromCursor reads. local_uri is null, so the picture
        // counts as not downloaded, and the stanza id is "s" followed by the id.
        MatrixCursor row = new MatrixCursor(new String[] {"_id", "chat_id", "stanza_id", "date", "direction", "status", "sender",
                "kind", "url", "link", "local_uri", "mime_type", "width", "height", "rotation", "preview_width", "preview_height",
                "thumbnail"});
        row.addRow(new Object[] {id, 1, "s" + id, 0L, "IN", "OK", "dino", "picture", "http://127.0.0.1/p.png", null, null,
                "image/png", 32, 32, 0, null, null, null});
        row.moveToFirst();
        return tv.tok.chat.Message.fromCursor(row);
    }

    /** A cell the list gives another picture in the same state follows that picture's progress alone. */
    @Test
    public void aRecycledPictureCellFollowsItsNewPicturesProgress() throws Exception {
        // Binds the same cell twice, as a list does when it reuses a view. The progress listeners,
        // read by reflection and keyed by message id, must drop 901 and keep 902.
        VFCChatCell_Picture cell = new VFCChatCell_Picture(activity);
        Chat chat = ChatManager.getChat(app, "curva", false);
        cell.bind(chat, receivedPicture(901));
        cell.bind(chat, receivedPicture(902));
        Field registry = ProgressRegistry.class.getDeclaredField("listeners");
        registry.setAccessible(true);
        java.util.Map<?, ?> listeners = (java.util.Map<?, ?>) registry.get(null);
        assertFalse(listeners.containsKey("cm-901"));
        assertTrue(listeners.containsKey("cm-902"));
    }

    @Test
    public void cancellingAPictureBeingSentDeletesIt() throws Exception {
        // The noise picture gives a large upload, so the cancel button is there to click.
        attach(R.id.toktv_attach_picture, file("crowd.png", picture(1000, 1000, true)));
        await(() -> activity.findViewById(R.id.toktv_chat_attach_picture).getVisibility() == View.VISIBLE);
        send().performClick();

        // A visible cancel button means the upload is still running. Clicking it must remove the
        // row.
        View sending = await(() -> list.getAdapter().getCount() == 1 && shows(cell(0), R.id.toktv_chat_attachment_cancel) ? cell(0) : null);
        sending.findViewById(R.id.toktv_chat_attachment_cancel).performClick();
        await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aSoundIsStagedThenSent() throws Exception {
        // Five bytes under an .mp3 name. The attachment must be typed sound, keep the file name,
        // and download back byte for byte.
        attach(R.id.toktv_attach_sound, file("chant.mp3", new byte[] {1, 2, 3, 4, 5}));
        await(() -> activity.findViewById(R.id.toktv_chat_attach_sound).getVisibility() == View.VISIBLE);
        send().performClick();

        Message message = await(() -> dinoGot("http://127.0.0.1"));
        StandardExtensionElement attachment = message.getExtension("attachment", "tok:chat-attachment");
        assertEquals("sound", attachment.getAttributeValue("type"));
        assertEquals("chant.mp3", attachment.getAttributeValue("file-name"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, get(message.getBody()));
        // A sound is captioned as a sentence rather than with its URL.
        await(() -> "carla sent a sound".equals(lastCaption()));
    }
}
