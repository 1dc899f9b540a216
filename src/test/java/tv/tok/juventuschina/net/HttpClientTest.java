/*
 * Exercises the HTTP client's disk cache against a local HttpServer that each test gets anew.
 * setUp registers three handlers: /logo sends a body with an ETag and answers 304 to a matching
 * If-None-Match, /echo returns the query string, and /cut sends part of a body and then fails. The
 * handlers count requests in atomic fields, so a test can tell a cache hit from a trip to the
 * network. setUp also clears the client's static initialized flag so the cache is rebuilt on the
 * current test application. The last test drives FileCache directly to check that it trims by age.
 */
package tv.tok.juventuschina.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.tok.juventuschina.util.FileIo;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    /**
     * Counts every /logo request. The handler runs on the server's own thread while the test
     * thread reads the count, hence the AtomicInteger.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counts only the conditional /logo requests that were answered 304.
     */
    private final AtomicInteger notModified = new AtomicInteger();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // HttpClient keeps its cache in static state: start it again on this test's application
        Field initialized = HttpClient.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Port 0 lets the system pick a free loopback port, and fetch reads it back through
        // getAddress, so no fixed port can clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo", exchange -> {
            requests.incrementAndGet();
            // Only the exact quoted tag matches. A first, unconditional request gets the full
            // body, while a revalidation carrying the stored tag gets a 304 whose -1 length means
            // no body at all.
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                notModified.incrementAndGet();
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "picture v1".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Etag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.createContext("/echo", exchange -> {
            // The body is the query as received, so params round=1 comes back as "round=1". A
            // request with no query would make getQuery return null and fail inside the handler.
            byte[] body = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            // A length of 0 sends a chunked body of unknown size. The handler writes 11 bytes and
            // throws before close, so the response never ends normally.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("half a pict".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, before the next test's setUp makes another.
        server.stop(0);
    }

    private String fetch(long freshnessMillis) throws Exception {
        HttpClient.Options options = new HttpClient.Options();
        options.freshnessMillis = freshnessMillis;
        return fetch("/logo", options);
    }

    private String fetch(String path, HttpClient.Options options) throws Exception {
        // The URL is built from the port the server actually bound. getStream on the result may be
        // served from the network or from the cache.
        InputStream in = HttpClient.fetch(context, "http://127.0.0.1:" + server.getAddress().getPort() + path, options).getStream();
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            // Closing in finally releases the stream even when a read fails.
            FileIo.closeQuietly(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 only at end of stream, so this copies 1024 bytes at a time until then.
        for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void aFreshCopyIsServedFromTheCacheAndAStaleOneRevalidated() throws Exception {
        // The first call goes to the network and stores the body with its ETag. The second falls
        // inside the 60000 ms freshness window, so it is served from the cache and the request
        // count stays at 1.
        assertEquals("picture v1", fetch(60000));
        assertEquals("picture v1", fetch(60000));
        assertEquals(1, requests.get());

        // After 5 ms the stored copy is older than the 1 ms window used next. The client must
        // revalidate with If-None-Match, gets a 304 and returns the cached body: requests become 2
        // and notModified becomes 1.
        Thread.sleep(5);
        assertEquals("picture v1", fetch(1));
        assertEquals(2, requests.get());
        assertEquals(1, notModified.get());
    }

    @Test
    public void paramsAreCachedApartAndABodyCutShortIsNotKept() throws Exception {
        HttpClient.Options options = new HttpClient.Options();
        options.params = Collections.singletonMap("round", "1");
        // Each params map must get its own cache entry; otherwise the second call could return
        // "round=1" again.
        assertEquals("round=1", fetch("/echo", options));
        options.params = Collections.singletonMap("round", "2");
        assertEquals("round=2", fetch("/echo", options));

        HttpClient.Options offline = new HttpClient.Options();
        offline.useNetwork = false;
        // The first attempt uses the network and the offline one reads only the cache. Both must
        // throw, which shows the partial body was neither returned nor stored.
        for (HttpClient.Options attempt : new HttpClient.Options[] {new HttpClient.Options(), offline}) {
            try {
                fetch("/cut", attempt);
                fail("the cut body was served");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void theCacheDropsTheOldestEntriesPastItsLimit() throws Exception {
        // Four 300-byte entries against a limit of 1000 bytes. The assertions expect the two
        // oldest to be dropped and the two newest to stay.
        FileCache cache = new FileCache(context, "trim-test", 1000);
        byte[] body = new byte[300];
        for (String key : new String[] {"first", "second", "third", "fourth"}) {
            OutputStream out = cache.openForWrite(key, null);
            out.write(body);
            out.close();
            // The 30 ms gaps give each entry a distinctly later time, so "oldest" is unambiguous.
            Thread.sleep(30);
        }
        // Polls up to 100 times, 20 ms apart (about 2 s), so the test does not assume trimming has
        // finished when the last write closes.
        for (int i = 0; i < 100 && cache.open("second") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(cache.open("first"));
        assertNull(cache.open("second"));
        assertNotNull(cache.open("third"));
        // fourth is still present and reads back as exactly the 300 bytes that were written.
        assertEquals(body.length, readAll(cache.open("fourth").getStream()).length); // written with no headers
    }
}
