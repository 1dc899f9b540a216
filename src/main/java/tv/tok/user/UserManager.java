/*
 * Keeps one shared User per username in a static cache, plus a listener list per username. getUser
 * parses a JID and unescapes its local part. fromUsername returns the cached user or creates one,
 * and refreshes its subscription from the client on every call. refresh loads the vCard on a
 * background thread and posts any change to listeners on the main thread. Because one User object
 * is reused, refresh's updates show wherever it is held.
 */
package tv.tok.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

import tv.tok.AppConfig;
import tv.tok.xmpp.TokTvClient;

/**
 * One User per username, with its subscription from the roster; refresh reads the nickname and
 * photo from the user's vCard and tells the user's listeners.
 */
public class UserManager {

    public interface UserListener {
        void onUserChanged(User user);
    }

    /**
     * Guarded by synchronizing on the map itself; entries are never removed.
     */
    private static final Map<String, User> users = new HashMap<>();
    /**
     * Keyed by username rather than by User object; guarded by its own lock.
     */
    private static final Map<String, List<UserListener>> listeners = new HashMap<>();
    /**
     * Listener callbacks always run on the main thread through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static User getUser(Context context, String jid) throws InvalidJidException {
        EntityBareJid bareJid;
        try {
            bareJid = JidCreate.entityBareFrom(jid);
        } catch (Exception e) {
            // Any parse failure is wrapped with the input text.
            throw new InvalidJidException(jid, e);
        }
        // E.g. local part "ann\40mail" is unescaped to the username "ann@mail".
        return fromUsername(context, XmppStringUtils.unescapeLocalpart(bareJid.getLocalpart().toString()));
    }

    public static User fromUsername(Context context, String username) {
        User user;
        synchronized (users) {
            user = users.get(username);
            if (user == null) {
                // A new user's initial display name is the part before the first '@', e.g.
                // "ann@mail" gives "ann"; otherwise it is the username. This name stands until
                // refresh finds a nickname.
                user = new User(username, username.contains("@") ? username.substring(0, username.indexOf('@')) : username,
                        User.Subscription.NONE);
                users.put(username, user);
            }
        }
        // Runs outside the lock and on every call, so cached users also get the client's current
        // subscription.
        user.setSubscription(TokTvClient.getInstance().getSubscription(username));
        return user;
    }

    /** The account an email address registers (its lowercased address). */
    public static User fromEmail(Context context, String email) {
        // Lowercasing (default-locale rules) maps addresses that differ only in case to one user.
        return fromUsername(context, email.toLowerCase());
    }

    public static void addListener(User user, UserListener listener) {
        synchronized (listeners) {
            List<UserListener> list = listeners.get(user.getUsername());
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(user.getUsername(), list);
            }
            // Adding the same listener twice registers it twice; removeListener drops only one
            // occurrence.
            list.add(listener);
        }
    }

    public static void removeListener(User user, UserListener listener) {
        synchronized (listeners) {
            List<UserListener> list = listeners.get(user.getUsername());
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /** Reads the user's nickname and photo from the server; listeners hear of a change on the main thread. */
    public static void refresh(Context context, final User user) {
        final XMPPTCPConnection connection = TokTvClient.getInstance().getConnection();
        if (connection == null) {
            // Without a connection there is no lookup and listeners hear nothing.
            return;
        }
        // The vCard load is a blocking network call, so each refresh runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VCard vCard = VCardManager.getInstanceFor(connection).loadVCard(
                            JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(user.getUsername()) + "@" + AppConfig.chatServerDomain));
                    String nickname = vCard.getNickName();
                    byte[] avatar = vCard.getAvatar();
                    // Arrays.equals treats two nulls as equal, so a user who still has no photo is
                    // not a change.
                    boolean newAvatar = !Arrays.equals(avatar, user.getAvatar());
                    user.setAvatar(avatar);
                    // Listeners fire on a new photo or on a nickname that differs from the current
                    // name, e.g. nickname "Ann" against initial "ann". A null nickname never
                    // clears the name.
                    if (newAvatar || (nickname != null && !nickname.equals(user.getDisplayName()))) {
                        if (nickname != null) {
                            user.setDisplayName(nickname);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<UserListener> current;
                                synchronized (listeners) {
                                    List<UserListener> list = listeners.get(user.getUsername());
                                    // The copy is taken under the lock, so callbacks run without
                                    // holding it and may add or remove listeners while the loop
                                    // runs.
                                    current = list != null ? new ArrayList<>(list) : new ArrayList<UserListener>();
                                }
                                for (UserListener listener : current) {
                                    listener.onUserChanged(user);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, such as no vCard, a dropped connection or a bad JID, is only
                    // logged. The avatar is set after the load, so the user is left unchanged.
                    Log.w(AppConfig.LOG_TAG, "no vCard for " + user.getUsername(), e);
                }
            }
        }).start();
    }
}
