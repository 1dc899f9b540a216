package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.tok.ChatServer.await;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.tok.AppConfig;
import tv.tok.ChatServer;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.auth.LoginRequest;
import tv.tok.auth.Session;

@RunWith(RobolectricTestRunner.class)
public class VFCUserInfoActivityTest {
    @Rule public ChatServer chatServer = new ChatServer();

    private Application app;

    private static XMPPTCPConnection connection(String username) throws Exception {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(AppConfig.chatServerDomain)
                .setHostAddress(InetAddress.getByName(AppConfig.chatServerHost))
                .setPort(AppConfig.chatServerPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(username, "secret")
                .build());
    }

    /** Creates the account in band, as any XMPP client could. */
    private static void register(String username) throws Exception {
        XMPPTCPConnection connection = connection(username);
        connection.connect();
        AccountManager accounts = AccountManager.getInstance(connection);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(username), "secret");
        connection.disconnect();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TokTv.init(app);
        register("carla");
        register("dino");
        final AtomicReference<String> login = new AtomicReference<>();
        Session.login(app, new LoginRequest("carla", "secret", null, false, true), new Session.LoginCallback() {
            @Override public void onSuccess() { login.set("ok"); }
            @Override public void onInvalidCredentials() { login.set("invalid"); }
            @Override public void onError(Exception e) { login.set(e.toString()); }
        });
        assertEquals("ok", await(login::get));
    }

    @Test
    public void aFriendRequestFromTheProfileReachesTheOtherUser() throws Exception {
        Intent intent = new Intent(app, VFCUserInfoActivity.class).putExtra("jid", "dino@toktv.local");
        final VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class, intent).setup().get();
        assertEquals("dino", ((TextView) activity.findViewById(R.id.toktv_vfc_user_info_name)).getText().toString());
        final View add = activity.findViewById(R.id.toktv_user_info_add_as_friend);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        await(() -> add.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.toktv_addfriends_inviteuser_requestsent), ShadowToast.getTextOfLatestToast());

        XMPPTCPConnection dino = connection("dino");
        final AtomicReference<Presence> request = new AtomicReference<>();
        dino.addAsyncStanzaListener(stanza -> {
            if (((Presence) stanza).getType() == Presence.Type.subscribe) request.set((Presence) stanza);
        }, new StanzaTypeFilter(Presence.class));
        dino.connect().login();
        assertTrue(await(request::get).getFrom().toString().startsWith("carla@toktv.local"));
        dino.disconnect();
    }

    @Test
    public void aMissingJidClosesTheProfile() {
        VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toktv_toast_general_error), ShadowToast.getTextOfLatestToast());
    }
}
