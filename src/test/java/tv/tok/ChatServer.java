/*
 * A JUnit rule that, for each test, creates a temporary data folder, picks two free local ports,
 * runs the start script with them and points AppConfig.chatServerPort at the client port; after
 * the test it runs the stop script and deletes the folder. Static helpers build Smack connections
 * from AppConfig, register accounts in band, create and configure multi-user rooms, and sign in
 * through Session. They pump the Robolectric main looper with await while they wait. before() must
 * run first, because startServer, stopServer and data all read the ports and folder it sets.
 */
package tv.tok;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.net.InetAddress;

import android.content.Context;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

import tv.tok.auth.LoginRequest;
import tv.tok.auth.Session;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test rule: the chat server stand-in (stubs/prosody) started on free ports with a fresh data
 * folder, and AppConfig pointed at it.
 */
public class ChatServer extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    /**
     * The client port; it is copied into AppConfig.chatServerPort, which is how connection()
     * reaches the server.
     */
    private int c2sPort;
    /**
     * Passed only to the start script; nothing else in this class reads it.
     */
    private int httpPort;

    @Override
    protected void before() throws Throwable {
        // The folder must exist before the script receives its path.
        folder.create();
        // The port comes from a socket that is already closed, so another process could claim it
        // before the script binds it; the script would then fail and run() would throw
        // AssertionError.
        c2sPort = freePort();
        httpPort = freePort();
        startServer();
        // Set only after the script exits with 0, so the code under test never sees a port with no
        // server behind it.
        AppConfig.chatServerPort = c2sPort;
    }

    @Override
    protected void after() {
        try {
            stopServer();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failing stop script is wrapped and
            // still fails the test.
            throw new AssertionError(e);
        }
        folder.delete();
    }

    /** Starts the server again on the same ports and data (before() starts it first). */
    public void startServer() throws Exception {
        // The arguments are positional: data folder, client port, HTTP port. Calling it again
        // after stopServer passes the same folder and ports.
        run("stubs/prosody/start.sh", folder.getRoot().getPath(), String.valueOf(c2sPort), String.valueOf(httpPort));
    }

    public void stopServer() throws Exception {
        run("stubs/prosody/stop.sh", folder.getRoot().getPath());
    }

    /** Runs the main thread until value gives something other than null or false (10 s at most). */
    public static <T> T await(Callable<T> value) throws Exception {
        // 500 rounds with a 20 ms sleep give the roughly 10 s ceiling, plus the time each idle and
        // call takes.
        for (int i = 0; i < 500; i++) {
            // Runs everything queued on the main looper, so callbacks posted there can update what
            // value reads.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // Any non-null result other than Boolean.FALSE ends the wait. A Callable<Boolean>
            // therefore waits for a condition, and any other Callable waits for a value to appear.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A connection of the user (password "secret"), not yet connected. */
    public static XMPPTCPConnection connection(String username) throws Exception {
        // AppConfig is read at call time, so the port set by before() is used.
        // SecurityMode.disabled means plain TCP without TLS.
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(AppConfig.chatServerDomain)
                .setHostAddress(InetAddress.getByName(AppConfig.chatServerHost))
                .setPort(AppConfig.chatServerPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(username, "secret")
                .build());
    }

    /** Creates the account (password "secret") in band, as any XMPP client could. */
    public static void register(String username) throws Exception {
        XMPPTCPConnection connection = connection(username);
        connection.connect();
        AccountManager accounts = AccountManager.getInstance(connection);
        // Needed because TLS is disabled; without it Smack's AccountManager refuses to send the
        // password over the connection.
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(username), "secret");
        // This connection serves only the registration; to act as the user, callers build a new
        // one with connection(username).
        connection.disconnect();
    }

    /** The owner creates the room (public, persistent) with a name and a description, and stays in it. */
    public static MultiUserChat createRoom(XMPPTCPConnection owner, String vfcId, String name, String description) throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(owner)
                .getMultiUserChat(JidCreate.entityBareFrom(vfcId + "@conference." + AppConfig.chatServerDomain));
        // The owner joins under its own local part as nickname, which is why it stays in the room
        // afterwards.
        room.create(Resourcepart.from(owner.getUser().getLocalpart().toString()));
        // A room made with create() stays locked until a configuration form is submitted, so
        // configure must follow at once.
        configure(room, name, description);
        return room;
    }

    public static void configure(MultiUserChat room, String name, String description) throws Exception {
        // The answer form is derived from the server's own form, so only fields the server offers
        // can be answered; setAnswer on a field it lacks throws.
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        form.setAnswer("muc#roomconfig_roomdesc", description);
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_publicroom", true);
        room.sendConfigurationForm(form);
    }

    /** Signs the user in through the SDK's Session, as its sign-in screen does. */
    public static void signIn(Context context, String username, boolean registered) throws Exception {
        // Shared between the login callback and the polling in await.
        final AtomicReference<String> login = new AtomicReference<>();
        Session.login(context, new LoginRequest(username, "secret", null, false, registered), new Session.LoginCallback() {
            @Override public void onSuccess() { login.set("ok"); }
            @Override public void onInvalidCredentials() { login.set("invalid"); }
            @Override public void onError(Exception e) { login.set(e.toString()); }
        });
        // await returns on any non-null outcome, so "invalid" or an error text ends the wait at
        // once and fails here. If no callback fires within about 10 s, "timed out" is raised
        // instead.
        if (!"ok".equals(await(login::get))) {
            throw new AssertionError("sign-in failed: " + login.get());
        }
    }

    /** The server's data folder (Prosody's internal storage). */
    public File data() {
        // Lies inside the temporary folder, so after() removes it too.
        return new File(folder.getRoot(), "data");
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed on return so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void run(String... command) throws Exception {
        // inheritIO sends the script's output to the test's console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A script still running after 30 s counts as failed. exitValue is read only after waitFor
        // returned true, so it cannot throw.
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("failed: " + String.join(" ", command));
        }
    }
}
