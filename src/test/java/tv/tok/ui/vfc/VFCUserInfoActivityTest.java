/*
 * Checks the user profile screen as carla, whom setup registers alongside dino and signs in before
 * each test. One test sends a friend request from dino's profile and then logs dino in to catch
 * the resulting subscribe presence. Another stores a vCard with a nickname and a red PNG avatar
 * for a third user, then checks that the profile shows both. The last opens the screen with no jid
 * and expects it to close with the general error toast.
 */
package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.tok.ChatServer.await;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tv.tok.ChatServer;
import tv.tok.R;
import tv.tok.TokTv;

@RunWith(RobolectricTestRunner.class)
public class VFCUserInfoActivityTest {
    @Rule public ChatServer chatServer = new ChatServer();

    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TokTv.init(app);
        // Both users are registered before the sign-in, so dino already exists when his profile is
        // opened.
        ChatServer.register("carla");
        ChatServer.register("dino");
        ChatServer.signIn(app, "carla", true);
    }

    @Test
    public void aFriendRequestFromTheProfileReachesTheOtherUser() throws Exception {
        Intent intent = new Intent(app, VFCUserInfoActivity.class).putExtra("jid", "dino@toktv.local");
        final VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class, intent).setup().get();
        // Dino has no vCard, so the name shown is the local part of his jid.
        assertEquals("dino", ((TextView) activity.findViewById(R.id.toktv_vfc_user_info_name)).getText().toString());
        final View add = activity.findViewById(R.id.toktv_user_info_add_as_friend);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        // The add button hides only after the request has gone out, so it is polled rather than
        // checked at once.
        await(() -> add.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.toktv_addfriends_inviteuser_requestsent), ShadowToast.getTextOfLatestToast());

        XMPPTCPConnection dino = ChatServer.connection("dino");
        // The listener runs on Smack's own threads, so the presence is handed over through an
        // AtomicReference.
        final AtomicReference<Presence> request = new AtomicReference<>();
        // The filter passes only presences, and of those only a subscribe is kept, which ignores
        // ordinary availability updates.
        dino.addAsyncStanzaListener(stanza -> {
            if (((Presence) stanza).getType() == Presence.Type.subscribe) request.set((Presence) stanza);
        }, new StanzaTypeFilter(Presence.class));
        // The listener is added before login, so a request delivered as soon as dino connects is
        // not missed.
        dino.connect().login();
        // Only the prefix is checked, because the sender address may carry a resource after the
        // bare jid.
        assertTrue(await(request::get).getFrom().toString().startsWith("carla@toktv.local"));
        dino.disconnect();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileShowsTheNicknameAndPhotoOfTheUsersVCard() throws Exception {
        // An 8 by 8 bitmap filled with red is encoded as PNG to serve as the avatar data.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        ChatServer.register("gigi");
        XMPPTCPConnection gigi = ChatServer.connection("gigi");
        gigi.connect().login();
        VCard card = new VCard();
        card.setNickName("Gigi Buffon");
        card.setAvatar(png.toByteArray(), "image/png");
        VCardManager.getInstanceFor(gigi).saveVCard(card);
        // Gigi logs out after saving, so the profile has to fetch the vCard from the server.
        gigi.disconnect();

        Intent intent = new Intent(app, VFCUserInfoActivity.class).putExtra("jid", "gigi@toktv.local");
        final VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class, intent).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.toktv_vfc_user_info_name);
        // The nickname arrives after the screen opens, so the name view is polled until it is
        // replaced.
        await(() -> "Gigi Buffon".equals(name.getText().toString()));
        View avatar = activity.findViewById(R.id.toktv_user_info_picture);
        // The avatar view is drawn into a bitmap of its own size. If the view had zero width or
        // height, createBitmap would throw.
        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        // Only the centre pixel is checked, so scaling or rounded edges do not affect the result.
        assertEquals(Color.RED, drawn.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
    }

    @Test
    public void aMissingJidClosesTheProfile() {
        // Built with no intent extras at all, so there is no jid to load.
        VFCUserInfoActivity activity = Robolectric.buildActivity(VFCUserInfoActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toktv_toast_general_error), ShadowToast.getTextOfLatestToast());
    }
}
