/*
 * Checks the highlights player against a JDK HttpServer on a free local port, which serves a
 * configuration JSON and HLS playlists with fixed bodies. Setup registers each path and starts the
 * server, and teardown stops it. The local await advances the main looper between polls, so the
 * activity's posted work, animations and playback clock move forward. Each test opens the player
 * with a configurationUrl extra and then reads, taps or clicks views looked up by R2 ids.
 */
package tv.tok.videoplatform.highlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.videoplatform.highlights.boxes.PlaysBox;
import tv.tok.videoplatform.highlights.data.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class HighlightsPlayerActivityTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Built from the port actually bound, so the highlight URLs in the configuration point
        // back at this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The second highlight is marked default, the single play has no stream URL, and the cover
        // is empty.
        serve("/config.json", "{\"cover\":\"\",\"highlights\":[{\"name\":\"First half\",\"url\":\"" + base + "/short.m3u8\"},"
                + "{\"name\":\"Whole match\",\"url\":\"" + base + "/long.m3u8\",\"default\":true}],"
                + "\"plays\":[{\"name\":\"Goal\",\"duration\":\"0:40\"}],\"players\":[]}");
        // The short playlist lasts 20 seconds. The long one is a master playlist whose only
        // variant is the media playlist below, lasting 3600 + 125 = 3725 seconds.
        serve("/short.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST\n");
        serve("/long.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlong-media.m3u8\n");
        serve("/long-media.m3u8", "#EXTM3U\n#EXTINF:3600.0,\na.ts\n#EXTINF:125.0,\nb.ts\n#EXT-X-ENDLIST\n");
        server.start();
    }

    private void serve(String path, String body) {
        // Any path without a context, such as /missing.json, gets the JDK server's 404 instead.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls up to 400 times, and each round advances the main looper clock by 50 ms and sleeps 10
     * ms of real time. It returns the first value that is neither null nor Boolean.FALSE, so
     * boolean checks and view lookups share it. After 400 rounds, about 20 seconds of looper time,
     * it throws with the last value.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out: " + value.call());
    }

    private HighlightsPlayerActivity open(String configurationUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HighlightsPlayerActivity.class);
        // A null URL leaves the extra out entirely, which the last test relies on.
        if (configurationUrl != null) {
            intent.putExtra("configurationUrl", configurationUrl);
        }
        return Robolectric.buildActivity(HighlightsPlayerActivity.class, intent).setup().get();
    }

    private static String text(HighlightsPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDefaultHighlightPlaysWithTheControllerShowingItsTime() throws Exception {
        final HighlightsPlayerActivity activity = open(base + "/config.json");
        // The minutes view is absent until the configuration has loaded, so a null lookup keeps
        // the poll going. It then shows the default highlight's name.
        await(() -> "Whole match".equals(
                activity.findViewById(R2.id.minutes) != null ? text(activity, R2.id.minutes) : null));
        assertEquals(View.GONE, activity.findViewById(R2.id.configuration_loader).getVisibility());

        activity.findViewById(R2.id.button).performClick();
        final SeekBar seekBar = (SeekBar) activity.findViewById(R2.id.controller_seekbar);
        // 3725 is the total length of the long media playlist in seconds.
        await(() -> seekBar.getMax() == 3725);
        // At start the remaining time is 3725 seconds, or 1:02:05. The final digit is left open
        // for the few seconds that pass while polling.
        assertTrue(text(activity, R2.id.controller_remaining).matches("-1:02:0\\d"));
        assertTrue(text(activity, R2.id.controller_elapsed).matches("0:0\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R2.id.controls_bottom).getVisibility());

        // After 65 seconds the elapsed time reads about 1:05, and the remaining time is 3725 − 65
        // = 3660 seconds, or 1:01:00. The pattern therefore allows 1:01 or 1:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        await(() -> text(activity, R2.id.controller_elapsed).matches("1:\\d\\d"));
        assertTrue(text(activity, R2.id.controller_remaining).matches("-1:0[01]:\\d\\d"));
    }

    /** A finger on the view's centre, landing where the window's hit-testing sends it. */
    private static void tap(HighlightsPlayerActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, so whichever view is on top at that point receives
        // them. Down and up land at the same spot 50 ms apart.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The open highlights box leaves the options on top: a finger on one opens its box. */
    @Test
    public void aPlayWithoutStreamSaysItIsNotAvailable() throws Exception {
        final HighlightsPlayerActivity activity = open(base + "/config.json");
        await(() -> activity.findViewById(R2.id.minutes) != null);
        tap(activity, activity.findViewById(R2.id.option_plays));
        // The grid exists only once the plays box has opened, so the cast lookup is polled.
        ViewGroup grid = await(() -> (ViewGroup) activity.findViewById(R2.id.grid));
        // One cell for the configuration's single play, which has no stream.
        assertEquals(1, grid.getChildCount());
        grid.getChildAt(0).findViewById(R2.id.button).performClick();
        assertEquals(activity.getString(R2.string.toktv_vp_highlightsplayer_not_available), ShadowToast.getTextOfLatestToast());
    }

    /** A box shown again while its fade-out runs stays up; underlined texts keep their other paint flags. */
    @Test
    public void aBoxShowsAgainDuringItsFadeOutAndUnderlinedTextsStaySmooth() throws Exception {
        final HighlightsPlayerActivity activity = open(base + "/config.json");
        await(() -> activity.findViewById(R2.id.minutes) != null);
        FrameLayout container = (FrameLayout) activity.findViewById(R2.id.box_container);
        // A box built directly with no plays. Its selection callback is left empty because nothing
        // is selected in this test.
        PlaysBox box = new PlaysBox(container, new VideoInfo.Play[0]) {
            @Override protected void onPlaySelected(VideoInfo.Play play) {
            }
        };
        box.show();
        // Two seconds lets the show animation finish. hide and show then run back to back, so show
        // lands while the fade-out is still going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        box.hide();
        box.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View grid = activity.findViewById(R2.id.grid);
        assertTrue(grid.isShown());

        // Both custom text widgets get the appUnderlined attribute.
        AttributeSet underlined = Robolectric.buildAttributeSet().addAttribute(R2.attr.appUnderlined, "true").build();
        for (android.widget.TextView text : new android.widget.TextView[] {
                new tv.tok.videoplatform.highlights.view.TextView(activity, underlined),
                new tv.tok.videoplatform.highlights.view.Button(activity, underlined)}) {
            // Masking with just these two flags checks that both are set, whatever other paint
            // flags the widgets carry.
            assertEquals(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG,
                    text.getPaintFlags() & (Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
    }

    @Test
    public void aConfigurationThatFailsToLoadOffersRetryOrCancel() throws Exception {
        final HighlightsPlayerActivity activity = open(base + "/missing.json");
        // No dialog exists until the configuration request has failed, so the latest dialog is
        // polled.
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        AlertDialog alert = (AlertDialog) dialog;
        assertEquals("Retry", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work that the cancel click posted, and that work is what finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConfigurationUrlClosesWithAnError() {
        // Without a configuration URL, the player finishes during setup and shows the generic
        // error toast.
        HighlightsPlayerActivity activity = open(null);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R2.string.toktv_vp_generic_error), ShadowToast.getTextOfLatestToast());
    }
}
