/*
 * Checks the group info screen and the VFC welcome screen against the room "curva", which the
 * admin user creates on the ChatServer rule before each test. Setup registers admin and carla,
 * logs admin in and creates the room with the name and description that the assertions later read
 * back. Most tests sign carla in, wait until ChatManager lists the room with the expected member
 * count, and only then build the activity with a "vfcId" extra. The admin connection is closed
 * after every test. The one test that turns on the static AppConfig.facebookLoginEnabled restores
 * it in a finally block.
 */
package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.tok.ChatServer.await;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.tok.AppConfig;
import tv.tok.ChatServer;
import tv.tok.ConnectionManager;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.ui.tpservices.TPServiceLoginActivity;
import tv.tok.videoplatform.highlights.HighlightsPlayerActivity;
import tv.tok.xmpp.TokTvClient;

/**
 * The group info and VFC welcome screens against a room on the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VFCGroupInfoActivityTest {
    /**
     * The rule instance is kept in a field because the guest test stops and restarts the server
     * through it.
     */
    @Rule public ChatServer chatServer = new ChatServer();

    private Application app;
    /**
     * Kept so that closeRoom can disconnect it, and so that the guest test can drop it before
     * stopping the server.
     */
    private XMPPTCPConnection admin;
    /**
     * Handle to the created room, used to change its configuration while a screen is open.
     */
    private MultiUserChat room;

    @Before
    public void createRoom() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // TokTv is initialised before any registration or sign-in, because the later ChatManager
        // and sign-in calls all take this application.
        TokTv.init(app);
        ChatServer.register("admin");
        ChatServer.register("carla");
        admin = ChatServer.connection("admin");
        admin.connect().login();
        // The id "curva" is the vfcId that every intent below carries, and the name and
        // description are the texts asserted on screen.
        room = ChatServer.createRoom(admin, "curva", "Fans' corner", "Where the fans meet");
    }

    @After
    public void closeRoom() {
        admin.disconnect();
    }

    private Chat joinedChat() throws Exception {
        // The lambda yields null until the chat is listed with two members, so the value await
        // returns is the fully joined chat. Two is the count once carla has joined admin's room.
        return await(() -> {
            Chat chat = ChatManager.getChat(app, "curva", false);
            return chat != null && chat.getMemberCount() == 2 ? chat : null;
        });
    }

    private static String text(VFCGroupInfoActivity activity, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void groupInfoShowsTheRoomAndFollowsItsChanges() throws Exception {
        ChatServer.signIn(app, "carla", true);
        // Waiting for the joined chat first means the activity finds complete room data when it is
        // created.
        joinedChat();
        Intent intent = new Intent(app, VFCGroupInfoActivity.class).putExtra("vfcId", "curva");
        // setup() runs create, start and resume, so the views are filled when the assertions run.
        final VFCGroupInfoActivity activity = Robolectric.buildActivity(VFCGroupInfoActivity.class, intent).setup().get();
        assertEquals("Fans' corner", text(activity, R.id.toktv_name));
        assertEquals("Where the fans meet", text(activity, R.id.toktv_description));
        // The text reflects the member count of 2 that joinedChat waited for.
        assertEquals("2 members", text(activity, R.id.toktv_members));

        // Renaming the room on the server side must reach the open screen without it being
        // recreated, so the name view is polled rather than read once.
        ChatServer.configure(room, "South stand", "Where the fans meet");
        await(() -> "South stand".equals(text(activity, R.id.toktv_name)));
    }

    @Test
    public void groupInfoShowsTheCoverThatTheRoomOffers() throws Exception {
        ChatServer.signIn(app, "carla", true);
        // The room "fans" is not created in this class, so the test waits until it is listed with
        // one member before opening it.
        await(() -> {
            Chat fans = ChatManager.getChat(app, "fans", false);
            return fans != null && fans.getMemberCount() == 1;
        });
        Intent intent = new Intent(app, VFCGroupInfoActivity.class).putExtra("vfcId", "fans");
        final VFCGroupInfoActivity activity = Robolectric.buildActivity(VFCGroupInfoActivity.class, intent).setup().get();
        // Passes once the cover ImageView holds any drawable; while it is empty the lambda returns
        // null.
        await(() -> ((ImageView) activity.findViewById(R.id.toktv_cover)).getDrawable());
    }

    @Test
    public void anUnknownOrMissingVfcIdClosesWithAnError() throws Exception {
        ChatServer.signIn(app, "carla", true);
        joinedChat();
        // Both an id that matches no chat and an empty id must end the screen.
        for (String vfcId : new String[] {"nowhere", ""}) {
            Intent intent = new Intent(app, VFCGroupInfoActivity.class).putExtra("vfcId", vfcId);
            // Android goes straight on to onDestroy after a finish in onCreate
            VFCGroupInfoActivity activity = Robolectric.buildActivity(VFCGroupInfoActivity.class, intent).create().get();
            // Only create() is driven here, because the activity finishes during onCreate.
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.toktv_toast_general_error), ShadowToast.getTextOfLatestToast());
        }
    }

    private VFCFakeActivity openWelcome() {
        Intent intent = new Intent(app, VFCFakeActivity.class).putExtra("vfcId", "curva");
        return Robolectric.buildActivity(VFCFakeActivity.class, intent).setup().get();
    }

    @Test
    public void theWelcomeScreenAsksForTheLocationFirst() throws Exception {
        ChatServer.signIn(app, "carla", true);
        joinedChat();
        // This test never grants the location permission, so the welcome screen stays on its
        // location step and shows the gears.
        VFCFakeActivity activity = openWelcome();
        assertEquals(activity.getString(R.string.toktv_vfc_welcome_location_header),
                ((TextView) activity.findViewById(R.id.toktv_vfc_fake_welcome)).getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.toktv_vfc_location_gears).getVisibility());
    }

    @Test
    public void theSocialButtonOverThePlayerOpensTheWelcomeThenTheChat() throws Exception {
        // With the fine-location permission granted, the welcome screen moves past its location
        // step, as the guest test below also relies on.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The player here only hosts the social button; no server is started in this class for its
        // configuration URL.
        Intent play = new Intent(app, HighlightsPlayerActivity.class).putExtra("configurationUrl", "http://127.0.0.1:1/none.json");
        HighlightsPlayerActivity player = Robolectric.buildActivity(HighlightsPlayerActivity.class, play).setup().get();

        // a fresh install, nobody signed in (no connection kept from an earlier test): the rooms were listed as a guest
        TokTvClient.getInstance().reconnect();
        // After reconnecting with nobody signed in, the client must first report itself
        // disconnected, and the social room must then be listed, before the button is pressed.
        await(() -> !ConnectionManager.getInstance().isConnected());
        await(() -> ChatManager.getChat(app, AppConfig.socialVfcId, false));
        player.findViewById(R.id.toktv_social_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after this one.
        Intent welcome = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VFCFakeActivity.class.getName(), welcome.getComponent().getClassName());
        VFCFakeActivity activity = Robolectric.buildActivity(VFCFakeActivity.class, welcome).setup().get();
        // A guest stays on the welcome screen rather than having it close.
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.toktv_action_register).performClick();
        assertEquals(TPServiceLoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once carla is signed in and counted as the room's single member, the same button skips
        // the welcome and opens the chat itself.
        ChatServer.signIn(app, "carla", true);
        await(() -> ChatManager.getChat(app, AppConfig.socialVfcId, false).getMemberCount() == 1);
        player.findViewById(R.id.toktv_social_button).performClick();
        Intent chat = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<VFCActivity> opened = Robolectric.buildActivity(VFCActivity.class, chat).setup();
        // The chat screen's title is the room name, which shows the intent pointed at the right
        // room.
        assertEquals("Fans' corner", opened.get().getSupportActionBar().getTitle().toString());
        opened.pause().stop().destroy();
    }

    @Test
    public void aGuestIsOfferedTheSignUpsThatAreOnAndLeavesOnceConnected() throws Exception {
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Carla signs in and joins, then the server goes away, so the app holds a known chat while
        // being disconnected.
        ChatServer.signIn(app, "carla", false);
        joinedChat();
        admin.disconnect();
        chatServer.stopServer();
        await(() -> !ConnectionManager.getInstance().isConnected());

        // Turning on the Facebook login changes which sign-up buttons the welcome screen offers;
        // the finally block puts it back for the other tests.
        AppConfig.facebookLoginEnabled = true;
        try {
            VFCFakeActivity activity = openWelcome();
            assertEquals(activity.getString(R.string.toktv_vfc_welcome_registration_header),
                    ((TextView) activity.findViewById(R.id.toktv_vfc_fake_welcome)).getText().toString());
            // With Facebook enabled, the plain register button is hidden and the Facebook and
            // email buttons are shown.
            assertEquals(android.view.View.GONE, activity.findViewById(R.id.toktv_action_register).getVisibility());
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.toktv_action_register_facebook).getVisibility());
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.toktv_action_register_email).getVisibility());
            assertTrue(!activity.isFinishing());

            // Bringing the server back and reconnecting is what makes the open welcome screen
            // finish itself.
            chatServer.startServer();
            TokTvClient.getInstance().reconnect();
            await(activity::isFinishing);
        } finally {
            AppConfig.facebookLoginEnabled = false;
        }
    }
}
