/*
 * Checks that VideoInfo.load turns a JSON document fetched over HTTP into its cover, highlights,
 * plays and players, and that a document lacking a required array ends in the error callback
 * instead. Each test gets a fresh local HttpServer on 127.0.0.1. startServer registers two fixed
 * bodies before start, and stopServer shuts the server down. The load helper waits for whichever
 * callback fires first by sleeping and draining Robolectric's paused main looper, so work queued
 * on the main thread gets to run.
 */
package tv.tok.videoplatform.highlights.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress. A
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only highlights[1] carries "default":true, the play has no url, and only the first
        // player has one, so the test can check that absent keys come out as false or null.
        serve("/full.json", "{\"cover\":\"http://127.0.0.1/cover.jpg\","
                + "\"highlights\":[{\"name\":\"Full match\",\"url\":\"http://h/1.m3u8\"},{\"name\":\"Goals\",\"url\":\"http://h/2.m3u8\",\"default\":true}],"
                + "\"plays\":[{\"name\":\"Goal 12'\",\"duration\":\"0:40\"}],"
                + "\"players\":[{\"name\":\"Rossi\",\"picture\":\"p1.jpg\",\"duration\":\"1:10\",\"url\":\"http://h/3.m3u8\"},"
                + "{\"name\":\"Bianchi\",\"picture\":\"p2.jpg\",\"duration\":\"0:50\"}]}");
        // This body has no plays array and no cover, and the test expects it to fail with a
        // JSONException.
        serve("/noplays.json", "{\"highlights\":[],\"players\":[]}");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length up front gives the reply a Content-Length; a length of 0
            // here would switch to chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object load(String path) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        VideoInfo.load("http://127.0.0.1:" + server.getAddress().getPort() + path, new VideoInfo.Callback() {
            @Override public void onError(Exception e) { result.set(e); }
            @Override public void onLoaded(VideoInfo info) { result.set(info); }
        });
        // The wait is capped at 200 passes of 10 ms, about two seconds. On timeout null comes
        // back, and the caller's checks then fail.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void loadParsesCoverHighlightsPlaysAndPlayersInOrder() throws Exception {
        VideoInfo info = (VideoInfo) load("/full.json");
        assertEquals("http://127.0.0.1/cover.jpg", info.cover);
        assertEquals(2, info.highlights.length);
        assertFalse(info.highlights[0].isDefault);
        assertTrue(info.highlights[1].isDefault);
        assertEquals("Goals", info.highlights[1].name);
        assertEquals("0:40", info.plays[0].duration);
        assertNull(info.plays[0].url);
        assertArrayEquals(new String[] {"Rossi", "Bianchi"},
                new String[] {info.players[0].name, info.players[1].name});
        assertEquals("http://h/3.m3u8", info.players[0].url);
        assertNull(info.players[1].url);
    }

    @Test
    public void documentMissingARequiredArrayReachesOnError() throws Exception {
        assertTrue(load("/noplays.json") instanceof JSONException);
    }
}
