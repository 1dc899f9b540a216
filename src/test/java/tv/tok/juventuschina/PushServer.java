/*
 * A JUnit rule that runs the JDK HttpServer on a random loopback port, serving files from a
 * temporary folder. It publishes the base URL in the pushServerUrl system property for the length
 * of the test. Tests write item files with item(), make a single read fail with failNext(), and
 * count requests per file name with reads(). startService() registers a LightstreamerService
 * binder with Robolectric, so a bindService call for that component connects.
 */
package tv.tok.juventuschina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.tok.juventuschina.lightstreamer.LightstreamerService;

/**
 * Test rule: a push server on 127.0.0.1 serving the item files a test writes (adapter "club"),
 * with the app's setting pointed at it; and the system's part in starting the data service.
 */
public class PushServer extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * Items live under club/, so a request path /club/<name> maps to one of these files.
     */
    private File items;
    /**
     * Concurrent collections, because the server thread handles requests while the test thread
     * adds failures and reads counts.
     */
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> reads = new ConcurrentHashMap<>();

    @Override
    protected void before() throws Throwable {
        folder.create();
        items = folder.newFolder("club");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved against the folder root, but counts and failures are
            // keyed on the last path segment only.
            File file = new File(folder.getRoot(), exchange.getRequestURI().getPath());
            reads.computeIfAbsent(file.getName(), name -> new AtomicInteger()).incrementAndGet();
            // remove() both checks and consumes the entry, so each failNext fails exactly one
            // later read; that read is still counted above.
            if (failing.remove(file.getName())) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404 and an empty file gets 200; in both cases length -1 tells
            // the JDK server to send no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is known only after binding to port 0 above.
        System.setProperty("pushServerUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    protected void after() {
        stop();
        System.clearProperty("pushServerUrl");
        folder.delete();
    }

    public void stop() {
        // A delay of 0 closes open exchanges at once.
        server.stop(0);
    }

    /** Writes (or replaces at once) the item's rows. */
    public void item(String name, String json) throws Exception {
        // The content is written to a temp file beside the folder and then renamed into place, so
        // a request being served reads the whole old or new file, not a partial one.
        File tmp = new File(folder.getRoot(), name + ".tmp");
        Files.write(tmp.toPath(), json.getBytes("UTF-8"));
        if (!tmp.renameTo(new File(items, name))) {
            throw new AssertionError("cannot write " + name);
        }
    }

    /** The next read of the item fails with a server error. */
    public void failNext(String name) {
        failing.add(name);
    }

    /** How many times the item was read. */
    public int reads(String name) {
        AtomicInteger count = reads.get(name);
        // An item that was never requested counts as 0.
        return count != null ? count.get() : 0;
    }

    /** Creates the data service and hands its binder to whoever binds it, as Android would. */
    public static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; onBind is called directly with null because no
        // Intent is delivered here.
        LightstreamerService service = Robolectric.buildService(LightstreamerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightstreamerService.class), service.onBind(null));
    }
}
