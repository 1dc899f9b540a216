/*
 * Runs the main activity under Robolectric from launch, fed by items that a PushServer rule
 * publishes to the app's data service. openTheApp seeds a config item naming the current match and
 * language, the match item itself, and a news list of one video and two articles. It then starts
 * the service and builds the activity. Each test waits with ChatServer.await until the screen
 * reflects those items, then clicks through to other screens or pushes new items and watches the
 * update.
 */
package tv.tok.juventuschina.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.ChatServer.await;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import tv.tok.juventuschina.PushServer;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.NewsArticle;
import tv.tok.juventuschina.ui.activities.ImageGalleryActivity;
import tv.tok.juventuschina.ui.activities.MainActivity;
import tv.tok.juventuschina.ui.activities.VideoActivity;
import tv.tok.juventuschina.ui.fragments.news.ArticlePagerFragment;

/**
 * The app from its start, fed by the data service from a test push server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets its own rule instance. Pushing an item name again replaces its list, as the
     * live match test does with comments_g1_en.
     */
    @Rule public PushServer push = new PushServer();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Builds one news item with key and id both set to key. extra is spliced in raw after the
     * title, so it must be empty or begin with a comma, for example ",\"images\":[...]".
     */
    private static String article(String key, String time, String title, String extra) {
        return "{\"key\":\"" + key + "\",\"id\":\"" + key + "\",\"type\":\"article\",\"timestampUTC\":\"" + time
                + "\",\"data\":{\"title\":\"" + title + "\"" + extra + "}}";
    }

    @Before
    public void openTheApp() throws Exception {
        // Names g1 as the current match and en as the only language; the other items are keyed by
        // those two values.
        push.item("data", "[{\"currentOptaMatch\":\"g1\",\"languages\":[\"en\"]}]");
        // The status and scores here are what the home test expects to read as "Half time" and "2
        // - 1".
        push.item("match_g1_en", "[{\"optaMatch\":\"g1\",\"live\":\"true\",\"showStats\":\"true\",\"status\":\"HALF-TIME\",\"homeName\":\"Home FC\","
                + "\"awayName\":\"Away United\",\"homeScore\":\"2\",\"awayScore\":\"1\",\"competition\":\"Cup\",\"matchday\":\"4\"}]");
        // The list holds the video first, then article a, then article b, and the home test
        // expects that order on screen with "Second" at position 2. b's content contains % and #,
        // and the article test checks that they reach the WebView unchanged.
        push.item("news_en", "[{\"key\":\"v\",\"id\":\"v\",\"type\":\"highlights-video\",\"timestampUTC\":\"202601031000\","
                + "\"data\":{\"title\":\"Goals\",\"url\":\"http://127.0.0.1:1/config.json\"}},"
                + article("a", "202601021000", "First", "") + ","
                + article("b", "202601011000", "Second", ",\"images\":[{\"thumbnail\":\"http://t/1\",\"url\":\"http://i/1\"},"
                + "{\"thumbnail\":\"http://t/2\",\"url\":\"http://i/2\"}],\"videos\":[{\"thumbnail\":\"http://t/v\",\"url\":\"http://v/clip.mp4\"}],"
                + "\"content\":\"<p>50% off, #1</p>\"") + "]");
        // The service is started after all items are pushed and before the activity is built.
        PushServer.startService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Closing the app disconnects its clients from the service. */
    @After
    public void closeTheApp() {
        controller.pause().stop().destroy();
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at that point.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theHomeScreenShowsTheCurrentMatchAndTheNews() throws Exception {
        final RecyclerView news = (RecyclerView) activity.findViewById(R.id.news_recycler);
        // Three children means the video and both articles have been bound.
        await(() -> news.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.news_loader).getVisibility());
        assertEquals("Goals", text(news.getChildAt(0), R.id.title));
        assertEquals("Second", text(news.getChildAt(2), R.id.title));

        await(() -> "2 - 1".equals(text(activity.getWindow().getDecorView(), R.id.matchbar_score)));
        assertEquals("Home FC", text(activity.getWindow().getDecorView(), R.id.matchbar_home_name));
        assertEquals("Half time", text(activity.getWindow().getDecorView(), R.id.matchbar_status));
        // Competition and matchday are expected joined by a middle dot with the word Matchday.
        assertEquals("Cup · Matchday 4", text(activity.getWindow().getDecorView(), R.id.matchbar_competition));
    }

    /**
     * Joins each child's text followed by '|'. A missing list gives "", so an await on an exact
     * string keeps polling until the match screen has inflated it.
     */
    private String rows(int listId) {
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return rows.toString();
    }

    @Test
    public void theLiveMatchOpensItsScreenFollowingThePushes() throws Exception {
        // %d fills the key, and %1$d reuses that same number for id, sortabletime and the minute;
        // %s takes the second argument. For example, (23, "Goal!") gives key c23 and time 23'.
        String comment = "{\"key\":\"c%d\",\"id\":\"%1$d\",\"sortabletime\":\"%1$d\",\"time\":\"%1$d'\",\"description\":\"%s\"}";
        push.item("homeplayers_g1_en", "[{\"key\":\"h1\",\"sequence\":\"1\",\"jersey\":\"10\",\"lastName\":\"Verdi\"}]");
        push.item("awayplayers_g1_en", "[{\"key\":\"a1\",\"sequence\":\"1\",\"jersey\":\"1\",\"lastName\":\"Gialli\"}]");
        push.item("comments_g1_en", "[" + String.format(comment, 23, "Goal!") + "]");
        push.item("events_g1_en", "[{\"key\":\"e1\",\"id\":\"1\",\"sortabletime\":\"23\",\"time\":\"23'\",\"type\":\"goal\",\"player1\":\"Verdi\"}]");
        // Waits for the bar to show the score before clicking it, so the match has been bound.
        await(() -> "2 - 1".equals(text(activity.getWindow().getDecorView(), R.id.matchbar_score)));
        activity.findViewById(R.id.matchbar).performClick();

        // Each row is the minute, two spaces, then the text.
        await(() -> rows(R.id.match_comments).equals("23'  Goal!|"));
        assertEquals(activity.getString(R.string.match), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The match screen's container has its own match bar with the same score.
        assertEquals("2 - 1", text(activity.findViewById(R.id.container), R.id.matchbar_score));
        await(() -> rows(R.id.match_events).equals("23'  goal  Verdi|"));
        await(() -> rows(R.id.match_home_players).equals("10  Verdi|"));
        await(() -> rows(R.id.match_away_players).equals("1  Gialli|"));

        // Pushes the list again with a second comment at minute 30. The expected rows put 30'
        // first, newest on top.
        push.item("comments_g1_en", "[" + String.format(comment, 23, "Goal!") + "," + String.format(comment, 30, "Save.") + "]");
        await(() -> rows(R.id.match_comments).equals("30'  Save.|23'  Goal!|"));
        activity.onBackPressed();
        // With a supplier that returns a view, await waits for a non-null result, here the home
        // news list coming back.
        await(() -> activity.findViewById(R.id.news_recycler));
    }

    @Test
    public void anArticleOpensThePagerAtItsPlaceAmongTheArticles() throws Exception {
        final RecyclerView news = (RecyclerView) activity.findViewById(R.id.news_recycler);
        await(() -> news.getChildCount() == 3);
        // Child 2 is article b. The pager is expected at item 1, which shows that the pager holds
        // only the two articles and not the video.
        news.getChildAt(2).performClick();

        final ViewPager pager = await(() -> (ViewPager) activity.findViewById(R.id.pager));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.news), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // The pager keeps neighbouring pages as children in no promised order, so the page is
        // found by its title rather than by index.
        ViewGroup page = await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if ("Second".equals(text(child, R.id.title))) return (ViewGroup) child;
            }
            return null;
        });
        ShadowWebView.LoadDataWithBaseURL body = shadowOf((WebView) page.findViewById(R.id.text)).getLastLoadDataWithBaseURL();
        // The assertion's trailing comment gives the reason for the base URL.
        assertEquals("file:///android_asset/", body.baseUrl); // where the page's font is
        // The article content is expected directly inside body, after a newline.
        assertTrue(body.data.contains("<body>\n<p>50% off, #1</p></body>"));
        final RecyclerView gallery = (RecyclerView) page.findViewById(R.id.image_gallery);
        await(() -> gallery.getChildCount() == 2);
        // Clicking the second thumbnail opens the gallery with every image URL of the article and
        // index 1.
        gallery.getChildAt(1).performClick();
        Intent images = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), images.getComponent().getClassName());
        assertArrayEquals(new String[] {"http://i/1", "http://i/2"}, images.getStringArrayExtra("image_urls"));
        assertEquals(1, images.getIntExtra("selected_index", -1));

        // The play mark shows because the article has a video, and clicking its picture starts the
        // video screen with that video's URL.
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        page.findViewById(R.id.picture).performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://v/clip.mp4", video.getStringExtra("video_url"));

        // Swaps the fragment's articles for a single new one; the pager must drop the old pages
        // and show only "Other".
        NewsArticle other = new NewsArticle();
        other.title = "Other";
        ((ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .setArticles(new NewsArticle[] {other}, 0);
        await(() -> pager.getChildCount() == 1 && "Other".equals(text(pager.getChildAt(0), R.id.title)));
    }
}
