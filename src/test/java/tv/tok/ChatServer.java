package tv.tok;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test rule: the chat server stand-in (stubs/prosody) started on free ports with a fresh data
 * folder, and AppConfig pointed at it.
 */
public class ChatServer extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private int c2sPort;
    private int httpPort;

    @Override
    protected void before() throws Throwable {
        folder.create();
        c2sPort = freePort();
        httpPort = freePort();
        run("stubs/prosody/start.sh", folder.getRoot().getPath(), String.valueOf(c2sPort), String.valueOf(httpPort));
        AppConfig.chatServerPort = c2sPort;
    }

    @Override
    protected void after() {
        try {
            run("stubs/prosody/stop.sh", folder.getRoot().getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        folder.delete();
    }

    /** Runs the main thread until value gives something other than null or false (10 s at most). */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The server's data folder (Prosody's internal storage). */
    public File data() {
        return new File(folder.getRoot(), "data");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("failed: " + String.join(" ", command));
        }
    }
}
