/*
 * Holds the SDK's single signed-in XMPP connection and its status. Every operation that changes
 * the connection or talks to the server is queued on one worker thread, so connects, disconnects
 * and requests never overlap. setStatus, succeed and fail post their results to the main looper in
 * the order they were made. Requests allowed before sign-in use a throwaway connection, guest
 * connections belong to the caller, and the shared connection is handed out only while the status
 * is CONNECTED.
 */
package tv.tok.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

import tv.tok.AppConfig;
import tv.tok.auth.Session;
import tv.tok.user.User;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResponse;

/**
 * The SDK's one connection to the chat server (Smack over plain TCP to AppConfig's host and
 * port). Network work runs on one background thread; callbacks and status changes reach their
 * listeners on the main thread.
 */
public class TokTvClient {

    /**
     * CONNECTING is set when an attempt begins and CONNECTED after login. DISCONNECTED is set when
     * the current connection is dropped or closes, and FAILED when login or reconnect throws.
     */
    public enum ConnectionStatus {
        DISCONNECTED, CONNECTING, CONNECTED, FAILED
    }

    public interface ConnectionListener {
        void onConnectionStatusChanged(ConnectionStatus status);
    }

    /**
     * Exactly one of the two methods is called per request, always on the main thread.
     */
    public interface Callback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }

    private static final String LOG_TAG = AppConfig.LOG_TAG + ".Client";
    private static TokTvClient instance;

    /**
     * Tasks run one at a time in the order they were queued: a registerEmail queued after login
     * starts only when the login has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The list is copy-on-write, so a listener may add or remove listeners while being notified
     * without disturbing the loop in setStatus.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The status is written on the worker thread and on Smack's threads and read from any thread,
     * hence volatile.
     */
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile XMPPTCPConnection connection;

    static {
        // friend requests wait for the user instead of being refused
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    public static synchronized TokTvClient getInstance() {
        if (instance == null) {
            instance = new TokTvClient();
        }
        return instance;
    }

    public void addConnectionListener(ConnectionListener listener, boolean notifyNow) {
        listeners.add(listener);
        if (notifyNow) {
            // The listener is called at once on the caller's thread, not posted. A change posted
            // just before may still arrive afterwards, so a listener can hear the same status
            // twice.
            listener.onConnectionStatusChanged(status);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /** The signed-in connection, or null. */
    public XMPPTCPConnection getConnection() {
        // This is also null while connecting, because connect stores the connection before it sets
        // CONNECTED, and disconnect clears it.
        return status == ConnectionStatus.CONNECTED ? connection : null;
    }

    /** Connects again with the session's credentials (nothing without a session). */
    public void reconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The old connection is dropped first, so only one is ever signed in and its close
                // is ignored by closed(). With no session user, the task stops after this.
                disconnect();
                User user = Session.getCurrentUser();
                if (user != null) {
                    try {
                        connect(user.getUsername(), Session.getPassword());
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "unable to reconnect", e);
                        // There is no callback here, so FAILED on the listeners is the only sign
                        // of the failure.
                        setStatus(ConnectionStatus.FAILED);
                    }
                }
            }
        });
    }

    /** Signs in with these credentials, replacing any connection. */
    public void login(final String username, final String password, final Callback<Void, Exception> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                disconnect();
                try {
                    connect(username, password);
                    succeed(callback, null);
                } catch (Exception e) {
                    // FAILED is posted before fail(), so listeners hear it before the callback's
                    // onError runs.
                    setStatus(ConnectionStatus.FAILED);
                    fail(callback, e);
                }
            }
        });
    }

    /** Asks the server for a new account for this address; it answers with its credentials. */
    public void registerEmail(final String email, final String firstName, final String lastName,
                              final Callback<RegistrationEmailResponse, RegistrationEmailException> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> attributes = new LinkedHashMap<>();
                    attributes.put("email", email);
                    attributes.put("first-name", firstName);
                    attributes.put("last-name", lastName);
                    // Registration needs no account, so it goes over a throwaway connection and
                    // never touches the signed-in one.
                    IQ reply = sendBeforeLogin(new ServerIQ("register", "tok:registration-email", attributes));
                    // The reply is read as raw child XML. A reply of another IQ type throws
                    // ClassCastException, which the catch below reports as a registration failure.
                    CharSequence content = ((UnparsedIQ) reply).getContent();
                    // the server names the account by its JID local part: the address, escaped
                    succeed(callback, new RegistrationEmailResponse(XmppStringUtils.unescapeLocalpart(text(content, "username")),
                            text(content, "password")));
                } catch (Exception e) {
                    // Every failure is wrapped with the original as its cause, so isConflict can
                    // tell an existing account from other errors.
                    fail(callback, new RegistrationEmailException("email registration failed", e));
                }
            }
        });
    }

    /** The server sets a new password for the user and mails it to them. */
    public void resetPassword(final User user, final Callback<Void, Exception> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> attributes = new LinkedHashMap<>();
                    attributes.put("username", XmppStringUtils.escapeLocalpart(user.getUsername()));
                    sendBeforeLogin(new ServerIQ("reset", "tok:password-reset", attributes));
                    succeed(callback, null);
                } catch (Exception e) {
                    fail(callback, e);
                }
            }
        });
    }

    /** Records the privacy policy the signed-in user accepted when registering. */
    public void logEmailRegistration(final String privacy, final Callback<Void, Exception> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> attributes = new LinkedHashMap<>();
                    attributes.put("privacy", privacy);
                    // The request is sent on the signed-in connection. nextResultOrThrow waits for
                    // the matching reply and throws on an error reply or a timeout.
                    connection.createStanzaCollectorAndSend(new ServerIQ("log", "tok:registration-log", attributes))
                            .nextResultOrThrow();
                    succeed(callback, null);
                } catch (Exception e) {
                    fail(callback, e);
                }
            }
        });
    }

    /** Asks the user to share presence: they find the request with their roster. */
    public void sendFriendRequest(final User user, final Callback<Void, Exception> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Adds a roster item named with the display name, in no group, which also
                    // sends the subscription request. The JID is the escaped username at the chat
                    // domain, for example "ann\40mail.com@" followed by
                    // AppConfig.chatServerDomain.
                    Roster.getInstanceFor(connection).createEntry(
                            JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(user.getUsername()) + "@" + AppConfig.chatServerDomain),
                            user.getDisplayName(), null);
                    succeed(callback, null);
                } catch (Exception e) {
                    fail(callback, e);
                }
            }
        });
    }

    /** The signed-in user's subscription with this user; NONE when unknown. */
    public User.Subscription getSubscription(String username) {
        // Runs on the caller's thread and reads Smack's local copy of the roster for the signed-in
        // connection.
        XMPPTCPConnection current = getConnection();
        if (current != null) {
            try {
                RosterEntry entry = Roster.getInstanceFor(current)
                        .getEntry(JidCreate.entityBareFrom(XmppStringUtils.escapeLocalpart(username) + "@" + AppConfig.chatServerDomain));
                if (entry != null) {
                    // The subscription is matched by name: roster type "both" gives BOTH. A name
                    // with no matching constant throws IllegalArgumentException, which is logged
                    // below, and NONE is returned.
                    return User.Subscription.valueOf(entry.getType().name().toUpperCase());
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "no subscription for " + username, e);
            }
        }
        return User.Subscription.NONE;
    }

    /**
     * Shared by the signed-in, guest and pre-login connections. InetAddress.getByName resolves the
     * host here, on whichever thread builds the connection.
     */
    private XMPPTCPConnectionConfiguration.Builder configuration() throws Exception {
        return XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(AppConfig.chatServerDomain)
                .setHostAddress(InetAddress.getByName(AppConfig.chatServerHost))
                .setPort(AppConfig.chatServerPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
    }

    private void connect(String username, String password) throws Exception {
        setStatus(ConnectionStatus.CONNECTING);
        // The candidate is kept in a local until login succeeds, so a failed attempt never becomes
        // the current connection, and its close events are ignored.
        final XMPPTCPConnection candidate = new XMPPTCPConnection(configuration()
                .setUsernameAndPassword(XmppStringUtils.escapeLocalpart(username), password)
                .setResource("toktv")
                .build());
        // Each listener names its own candidate, which is how closed() tells the current
        // connection from older ones.
        candidate.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                closed(candidate);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                closed(candidate);
            }
        });
        // Both steps throw on failure. The exception goes to login or reconnect, which set FAILED.
        candidate.connect().login();
        connection = candidate;
        setStatus(ConnectionStatus.CONNECTED);
    }

    private void closed(XMPPTCPConnection closed) {
        // Called on Smack's threads. A connection already replaced, or cleared by disconnect(), no
        // longer matches, so it reports nothing.
        if (closed == connection) {
            setStatus(ConnectionStatus.DISCONNECTED);
        }
    }

    private void disconnect() {
        XMPPTCPConnection current = connection;
        // The field is cleared before disconnecting, so the close this causes fails the check in
        // closed(), and DISCONNECTED is set just once, here. Without a connection the status is
        // left as it was, for example FAILED.
        connection = null;
        if (current != null) {
            current.disconnect();
            setStatus(ConnectionStatus.DISCONNECTED);
        }
    }

    /** A connection of its own, signed in anonymously on the server's guest host; the caller disconnects it. */
    public XMPPTCPConnection connectAsGuest() throws Exception {
        // Blocks the calling thread and is never stored, so it changes neither connection nor
        // status; the domain override puts it on the guest host.
        XMPPTCPConnection guest = new XMPPTCPConnection(configuration()
                .setXmppDomain("guest." + AppConfig.chatServerDomain)
                .performSaslAnonymousAuthentication()
                .build());
        guest.connect().login();
        return guest;
    }

    /** Sends a request on a connection of its own that never signs in. */
    private IQ sendBeforeLogin(IQ request) throws Exception {
        XMPPTCPConnection anonymous = new XMPPTCPConnection(configuration().build());
        try {
            anonymous.connect();
            // The collector matches this request's stanza id, so only its own reply is returned;
            // an error reply or a timeout throws.
            return anonymous.createStanzaCollectorAndSend(new StanzaIdFilter(request.getStanzaId()), request)
                    .nextResultOrThrow();
        } finally {
            // Runs whether the request succeeded or threw.
            anonymous.disconnect();
        }
    }

    private static String text(CharSequence xml, String element) {
        // Finds the first element written exactly as <name>text</name>, with no attributes or
        // prefix, and returns its text as is, without decoding entities. For
        // "<username>ann\40mail.com</username>" and "username" it gives "ann\40mail.com", and it
        // gives null when the element is absent.
        Matcher matcher = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void setStatus(final ConnectionStatus status) {
        // The field changes at once, and listeners learn later on the main thread, each post
        // carrying its own value in posting order.
        this.status = status;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) {
                    listener.onConnectionStatusChanged(status);
                }
            }
        });
    }

    private <T, E> void succeed(final Callback<T, E> callback, final T result) {
        // Posted after any status change made before it, so listeners hear the new status before
        // the callback runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private <T, E> void fail(final Callback<T, E> callback, final E error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /** A request to the server's own services: one empty element with attributes. */
    private static class ServerIQ extends IQ {
        private final Map<String, String> attributes;

        /**
         * A server request that is always of type set. Its attributes are written in insertion
         * order, which the LinkedHashMap callers keep.
         */
        ServerIQ(String element, String namespace, Map<String, String> attributes) {
            super(element, namespace);
            this.attributes = attributes;
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // optAttribute leaves out null values, so a null last name, for example, sends no
                // last-name attribute.
                xml.optAttribute(attribute.getKey(), attribute.getValue());
            }
            xml.setEmptyElement();
            return xml;
        }
    }
}
