/*
 * Robolectric tests that run LightstreamerService against PushServer's HTTP files and observe it
 * only through the client classes the app uses. Each test writes item files, binds the service
 * with PushServer.startService and connects clients. Their listener stubs store the latest push in
 * a Latest reference. ChatServer.await then pumps the main looper until the expected value
 * appears. Item names follow kind_language or kind_match_language. The assertions fix how rows are
 * parsed, filtered, sorted and polled again, including after a read the server fails and after the
 * server stops.
 */
package tv.tok.juventuschina.lightstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.tok.ChatServer;
import tv.tok.juventuschina.PushServer;

/**
 * The service as the app joins it: the real clients bind to it, and it reads item files from a
 * test push server through the push client stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LightstreamerServiceTest {
  /**
   * PushServer sets pushServerUrl before each test and clears it after, so the service created in
   * the test reads this server.
   */
  @Rule public PushServer push = new PushServer();

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Written before every test, because data supplies the current match g1 and the offered
    // languages. The duplicate languages and competitions are what the first test expects to be
    // merged.
    item("data", "[{\"currentOptaMatch\":\"g1\",\"languages\":[\"it\",\"EN\",\"EN\"],"
        + "\"competitions\":[{\"code\":\"SA\",\"name\":\"Serie A\"},{\"code\":\"SA\",\"name\":\"Serie A\"},{\"code\":\"X\"}]}]");
  }

  private void item(String name, String json) throws Exception {
    push.item(name, json);
  }

  private static void startService() {
    PushServer.startService();
  }

  private static <T> T await(Callable<T> value) throws Exception {
    // Idles the main looper and polls the value for up to about 10 s.
    return ChatServer.await(value);
  }

  /**
   * Named only so listener fields read as latest values; client callbacks set them and await reads
   * them.
   */
  private static class Latest<T> extends AtomicReference<T> {
  }

  /** One match's latest pushes, as a client of the service gets them. */
  private static class MatchPushes extends MatchListener.MatchListenerStub {
    /**
     * Each field keeps only the last push; earlier ones are overwritten, so tests wait on a
     * condition when they need a later push.
     */
    final Latest<Match> match = new Latest<>();
    final Latest<MatchPlayer[]> home = new Latest<>();
    final Latest<MatchPlayer[]> away = new Latest<>();
    final Latest<MatchComment[]> comments = new Latest<>();
    final Latest<MatchEvent[]> events = new Latest<>();
    @Override public void onMatch(Match m) { match.set(m); }
    @Override public void onHomePlayers(MatchPlayer[] p) { home.set(p); }
    @Override public void onAwayPlayers(MatchPlayer[] p) { away.set(p); }
    @Override public void onComments(MatchComment[] c) { comments.set(c); }
    @Override public void onEvents(MatchEvent[] e) { events.set(e); }
  }

  private static String newsRow(String key, String type, String time, String data) {
    // The key doubles as the id, and data is inserted as raw JSON, so callers pass an object
    // literal.
    return "{\"key\":\"" + key + "\",\"id\":\"" + key + "\",\"type\":\"" + type + "\",\"timestampUTC\":\"" + time
        + "\",\"data\":" + data + "}";
  }

  @Test
  public void dataAndNewsArriveParsedInTheAppLanguage() throws Exception {
    // Three rows: an article with a small image URL and two images, only one with a thumbnail; a
    // video whose image URL is not http; and an article with no title, which the assertions expect
    // dropped.
    item("news_EN", "[" + newsRow("a", "article", "202601010900", "{\"title\":\"Old\",\"imgURLSmall\":\"http://img/a.png?width=1200\","
        + "\"images\":[{\"thumbnail\":\"http://t/1\",\"url\":\"http://i/1\"},{\"url\":\"http://i/2\"}],\"content\":\"<p>x</p>\"}") + ","
        + newsRow("v", "highlights-video", "202601021000", "{\"title\":\"Goals\",\"imgURL\":\"ftp://no\",\"url\":\"http://h/c.json\"}") + ","
        + newsRow("untitled", "article", "202601031000", "{\"subtitle\":\"no title\"}") + "]");
    startService();
    final Latest<Data> data = new Latest<>();
    final Latest<News[]> news = new Latest<>();
    new DataClient(app, new DataListener.DataListenerStub() {
      @Override public void onData(Data d) { data.set(d); }
    }).connect();
    new NewsClient(app, new NewsListener.NewsListenerStub() {
      @Override public void onNewsUpdate(News[] n) { news.set(n); }
    }).connect();

    Data d = await(data::get);
    assertEquals("g1", d.getCurrentMatch());
    // The duplicate EN is expected once, with the order kept.
    assertArrayEquals(new String[] {"it", "EN"}, d.getLanguages());
    // By this expected value, the repeated competition is merged and the one with no name is
    // dropped.
    assertEquals(new Data("g1", new String[] {"it", "EN"}, new Competition[] {new Competition("SA", "Serie A")}), d);

    News[] n = await(news::get);
    // The untitled row is gone, and the newer video comes before the older article, so news arrive
    // newest first.
    assertEquals(2, n.length);
    NewsHighlightsVideo video = (NewsHighlightsVideo) n[0];
    assertEquals("http://h/c.json", video.configurationUrl);
    // The ftp image URL is expected to be discarded.
    assertNull(video.imageUrl);
    NewsArticle article = (NewsArticle) n[1];
    assertEquals("Old", article.title);
    // Only the prefix is checked, so the service may rewrite the width value.
    assertTrue(article.imageUrl.startsWith("http://img/a.png?width="));
    assertEquals("<p>x</p>", article.body);
    // The image without a thumbnail is expected to be dropped.
    assertEquals(1, article.images.length);
    assertEquals("http://t/1", article.images[0].thumbnailUrl);
    assertNull(article.videos);
  }

  @Test
  public void firstOfferedLanguageWhenTheAppLanguageIsMissing() throws Exception {
    // Replaces the setUp data with languages that lack EN, so the news must come from the first
    // offered language, it.
    item("data", "[{\"currentOptaMatch\":\"g1\",\"languages\":[\"it\",\"de\"]}]");
    item("news_it", "[" + newsRow("a", "article", "202601010900", "{\"title\":\"Ciao\"}") + "]");
    startService();
    final Latest<News[]> news = new Latest<>();
    new NewsClient(app, new NewsListener.NewsListenerStub() {
      @Override public void onNewsUpdate(News[] n) { news.set(n); }
    }).connect();
    // Only news_it holds rows, so a "Ciao" article shows that the it item was chosen.
    assertEquals("Ciao", ((NewsArticle) await(news::get)[0]).title);
  }

  @Test
  public void fixturesAndPlayerCardsArriveSortedDroppingBadRows() throws Exception {
    // Three fixtures: a later finished match, an earlier one with a localized status, and one
    // whose home score is not a number and is expected to be dropped.
    item("fixtures_EN", "[{\"key\":\"late\",\"matchday\":\"7\",\"kickOffTimeUTC\":\"202601101900\",\"homeName\":\"A\",\"awayName\":\"B\",\"status\":\"FULL\",\"homeScore\":\"2\"},"
        + "{\"key\":\"early\",\"matchday\":\"QF\",\"kickOffTimeUTC\":\"202601031900\",\"homeName\":\"C\",\"awayName\":\"D\",\"status\":\"PRE-MATCH\",\"localizedStatus\":\"Soon\"},"
        + "{\"key\":\"bad\",\"kickOffTimeUTC\":\"202601051900\",\"homeName\":\"E\",\"awayName\":\"F\",\"status\":\"LIVE\",\"homeScore\":\"two\"}]");
    // Cards: one with a day/month/year birthdate, one plain, one with no name and one with a
    // non-numeric sequence; the last two are expected to be dropped.
    item("playercards_EN", "[{\"key\":\"p9\",\"sequence\":\"9\",\"name\":\"Nine\",\"birthdate\":\"14/02/1998\"},"
        + "{\"key\":\"p1\",\"sequence\":\"1\",\"name\":\"One\"},{\"key\":\"nameless\",\"sequence\":\"2\"},"
        + "{\"key\":\"p3\",\"sequence\":\"x\",\"name\":\"Bad sequence\"}]");
    startService();
    final Latest<FixturesEntry[]> fixtures = new Latest<>();
    final Latest<PlayerCard[]> cards = new Latest<>();
    new FixturesClient(app, new FixturesListener.FixturesListenerStub() {
      @Override public void onFixtures(FixturesEntry[] f) { fixtures.set(f); }
    }).connect();
    new PlayerCardsClient(app, new PlayerCardsListener.PlayerCardsListenerStub() {
      @Override public void onPlayerCardsUpdate(PlayerCard[] c) { cards.set(c); }
    }).connect();

    FixturesEntry[] f = await(fixtures::get);
    assertEquals(2, f.length);
    // The earlier kick-off sorts first, and a non-numeric matchday such as QF is kept as given.
    assertEquals("QF", f[0].matchday);
    assertEquals("Soon", f[0].localizedStatus);
    // A numeric matchday gets the "Matchday " prefix. FULL maps to "Full time" when no
    // localizedStatus is given, and a missing awayScore reads 0.
    assertEquals("Matchday 7", f[1].matchday);
    assertEquals("Full time", f[1].localizedStatus);
    assertEquals(2, f[1].homeScore);
    assertEquals(0, f[1].awayScore);

    PlayerCard[] c = await(cards::get);
    assertEquals(2, c.length);
    // Sorted by sequence, so 1 comes before 9.
    assertEquals("One", c[0].name);
    assertEquals("Nine", c[1].name);
    // Date.getYear counts from 1900, so 1998 reads as 98.
    assertEquals(1998 - 1900, c[1].birthdate.getYear());
  }

  @Test
  public void currentMatchWithStatsBringsPlayersCommentsAndEvents() throws Exception {
    // showStats true is what ties g1 to the players, comments and events items, and awayScore x is
    // expected to read 0.
    item("match_g1_EN", "[{\"optaMatch\":\"g1\",\"live\":\"true\",\"showStats\":\"true\",\"status\":\"LIVE\",\"homeName\":\"A\",\"awayName\":\"B\",\"homeScore\":\"1\",\"awayScore\":\"x\",\"matchday\":\"3\"}]");
    item("homeplayers_g1_EN", "[{\"key\":\"h2\",\"sequence\":\"2\",\"lastName\":\"Two\"},{\"key\":\"h1\",\"sequence\":\"1\",\"lastName\":\"One\"}]");
    item("awayplayers_g1_EN", "[{\"key\":\"a1\",\"sequence\":\"1\",\"lastName\":\"Away\"}]");
    item("comments_g1_EN", "[{\"key\":\"c1\",\"id\":\"5\",\"sortabletime\":\"90\",\"description\":\"five\"},"
        + "{\"key\":\"c2\",\"id\":\"7\",\"sortabletime\":\"90\",\"description\":\"seven\"},{\"key\":\"c3\",\"id\":\"3\",\"sortabletime\":\"45\",\"description\":\"three\"},"
        + "{\"key\":\"c4\",\"id\":\"8\",\"sortabletime\":\"46\"}]");
    item("events_g1_EN", "[{\"key\":\"e2\",\"id\":\"2\",\"sortabletime\":\"40\",\"type\":\"card\"},{\"key\":\"e1\",\"id\":\"1\",\"sortabletime\":\"23\",\"type\":\"goal\"}]");
    startService();
    MatchPushes g1 = new MatchPushes();
    new MatchClient(app, "g1", g1).connect();

    Match m = await(g1.match::get);
    assertTrue(m.live);
    assertEquals(1, m.homeScore);
    assertEquals(0, m.awayScore);
    assertEquals("Matchday 3", m.matchday);
    // Players are sorted by sequence, so h1, "One", comes first.
    assertEquals("One", await(g1.home::get)[0].lastName);
    assertEquals("Away", await(g1.away::get)[0].lastName);
    MatchComment[] c = await(g1.comments::get);
    // Comments run by sortabletime descending, then id descending: 7 and 5 at 90, then 3 at 45. c4
    // has no description and is expected to be dropped.
    assertArrayEquals(new long[] {7, 5, 3}, new long[] {c[0].id, c[1].id, c[2].id});
    MatchEvent[] e = await(g1.events::get);
    // Events, unlike comments, come in ascending sortabletime: the goal at 23 before the card at
    // 40.
    assertEquals("goal", e[0].type);
    assertEquals("card", e[1].type);
  }

  @Test
  public void anUnfollowedMatchIsDroppedAndAReopenedSessionResubscribesTheStats() throws Exception {
    // %1$d reuses the first argument, so format(comment, 2) gives key c2 with id and sortabletime
    // 2.
    String comment = "{\"key\":\"c%d\",\"id\":\"%1$d\",\"sortabletime\":\"%1$d\",\"description\":\"x\"}";
    // Only g1 has showStats, so only g1's comments item is subscribed.
    item("match_g1_EN", "[{\"optaMatch\":\"g1\",\"showStats\":\"true\",\"homeName\":\"A\",\"awayName\":\"B\"}]");
    item("comments_g1_EN", "[" + String.format(comment, 1) + "]");
    item("match_g2_EN", "[{\"optaMatch\":\"g2\",\"homeName\":\"C\",\"awayName\":\"D\"}]");
    startService();
    MatchPushes g1 = new MatchPushes();
    new MatchClient(app, "g1", g1).connect();
    // Waiting for comments makes sure g1's subscription is already polling before g2 is added.
    await(g1.comments::get);

    MatchPushes g2 = new MatchPushes();
    MatchClient follower = new MatchClient(app, "g2", g2);
    follower.connect();
    await(g2.match::get);
    follower.disconnect();
    // Two g1 polls pass after the disconnect before g2's count is sampled. Three more polls must
    // then leave that count unchanged, showing g2 is no longer polled.
    awaitPolls(2);
    int g2Reads = push.reads("match_g2_EN");
    awaitPolls(3);
    assertEquals(g2Reads, push.reads("match_g2_EN"));

    // a poll the server fails closes the session; the service opens a new one at once
    push.failNext("match_g1_EN");
    // The failed read is one of these two polls; the reads after it belong to the reopened
    // session.
    awaitPolls(2);
    // The second comment can arrive only if the reopened session subscribed g1's comments again.
    item("comments_g1_EN", "[" + String.format(comment, 1) + "," + String.format(comment, 2) + "]");
    // Waits for the two-row push specifically, because the earlier one-row array stays in
    // g1.comments until replaced.
    assertEquals(2, await(() -> g1.comments.get().length == 2 ? g1.comments.get() : null).length);
  }

  /** After a reopened session, standings go on and a fixtures listener, added anew, is subscribed. */
  @Test
  public void aReopenedSessionGoesOnWithStandingsAndSubscribesANewFixturesListener() throws Exception {
    // Points is the only placeholder, so the same team row can be pushed again with a new score.
    String row = "{\"key\":\"a1\",\"Team\":\"A1\",\"Position\":\"1\",\"GroupID\":\"A\",\"Played\":\"2\",\"Won\":\"1\","
        + "\"Drawn\":\"0\",\"Lost\":\"1\",\"For\":\"2\",\"Against\":\"2\",\"Points\":\"%d\"}";
    item("standings_UCL_EN", "[" + String.format(row, 3) + "]");
    item("fixtures_EN", "[{\"key\":\"f\",\"kickOffTimeUTC\":\"202601101900\",\"homeName\":\"A\",\"awayName\":\"B\",\"status\":\"FULL\"}]");
    startService();
    final Latest<StandingsEntry[]> standings = new Latest<>();
    new StandingsClient(app, "UCL", new StandingsListener.StandingsListenerStub() {
      @Override public void onStandingsUpdate(StandingsEntry[] s) { standings.set(s); }
    }).connect();
    await(standings::get);
    final Latest<FixturesEntry[]> fixtures = new Latest<>();
    FixturesListener.FixturesListenerStub listener = new FixturesListener.FixturesListenerStub() {
      @Override public void onFixtures(FixturesEntry[] f) { fixtures.set(f); }
    };
    FixturesClient first = new FixturesClient(app, listener);
    first.connect();
    await(fixtures::get);
    // The listener is detached from its first client before the session fails.
    first.disconnect();

    push.failNext("standings_UCL_EN");
    // Three reads cover the failed one and at least one from the new session.
    awaitReads("standings_UCL_EN", 3);
    item("standings_UCL_EN", "[" + String.format(row, 6) + "]");
    // Points of 6 show that standings are polled again after the reopen.
    await(() -> standings.get()[0].points == 6);
    item("fixtures_EN", "[{\"key\":\"f\",\"kickOffTimeUTC\":\"202601101900\",\"homeName\":\"C\",\"awayName\":\"B\",\"status\":\"FULL\"}]");
    // A new client with the same listener; the home name changing to C shows fixtures are
    // subscribed in the new session.
    new FixturesClient(app, listener).connect();
    await(() -> "C".equals(fixtures.get()[0].homeName));
  }

  /** connect() again while the bind is pending, or after the service was lost, holds one binding. */
  @Test
  public void aClientConnectingAgainHoldsOneBinding() throws Exception {
    startService();
    // One client of each type; they are created here but bound only inside the loop.
    Object[] clients = {
        new DataClient(app, new DataListener.DataListenerStub() { @Override public void onData(Data d) {} }),
        new NewsClient(app, new NewsListener.NewsListenerStub() { @Override public void onNewsUpdate(News[] n) {} }),
        new FixturesClient(app, new FixturesListener.FixturesListenerStub() { @Override public void onFixtures(FixturesEntry[] f) {} }),
        new PlayerCardsClient(app, new PlayerCardsListener.PlayerCardsListenerStub() {
          @Override public void onPlayerCardsUpdate(PlayerCard[] c) {} }),
        new StandingsClient(app, "UCL", new StandingsListener.StandingsListenerStub() {
          @Override public void onStandingsUpdate(StandingsEntry[] s) {} }),
        new MatchClient(app, "g1", new MatchPushes())};
    // Read again after every step; the assertions rely on this list tracking binds and unbinds as
    // they happen.
    List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
    for (Object client : clients) {
      // Called through reflection because the client classes share connect and disconnect only by
      // name.
      Method connect = client.getClass().getMethod("connect");
      connect.invoke(client);
      // The first connect binds. The second, made before the looper delivers onServiceConnected,
      // must not bind again.
      ServiceConnection pending = bound.get(0);
      connect.invoke(client);
      // Delivers onServiceConnected for the pending binding.
      shadowOf(Looper.getMainLooper()).idle();
      // The client's class name becomes the failure message.
      assertEquals(client.getClass().getSimpleName(), Collections.singletonList(pending), bound);
      // Reports the service as lost; a connect after that must leave exactly one binding, not add
      // a second.
      bound.get(0).onServiceDisconnected(new ComponentName(app, LightstreamerService.class));
      connect.invoke(client);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, bound.size());
      // disconnect must unbind, leaving the list empty for the next client.
      client.getClass().getMethod("disconnect").invoke(client);
      assertTrue(bound.isEmpty());
    }
  }

  private void awaitReads(String item, int reads) throws Exception {
    // Counted from the current number of reads, so earlier reads do not count toward the wait.
    final int until = push.reads(item) + reads;
    await(() -> push.reads(item) >= until);
  }

  private void awaitPolls(int polls) throws Exception {
    // Reads of match_g1_EN serve as the measure of the service's poll rounds.
    awaitReads("match_g1_EN", polls);
  }

  @Test
  public void standingsAreGroupedSortedAndNumberedByQualification() throws Exception {
    // The placeholders are key, team, position, group, goals for and qualify; every row has the
    // same played and points.
    String row = "{\"key\":\"%s\",\"Team\":\"%s\",\"Position\":\"%d\",\"GroupID\":\"%s\",\"Played\":\"6\",\"Won\":\"1\",\"Drawn\":\"1\","
        + "\"Lost\":\"1\",\"For\":\"%s\",\"Against\":\"1\",\"Points\":\"4\",\"Qualify\":\"%s\"}";
    // Group B rows arrive out of position order, and an A row has For set to "many", which is
    // expected to be dropped.
    item("standings_UCL_EN", "[" + String.format(row, "b2", "B2", 2, "B", "3", "Next") + ","
        + String.format(row, "b1", "B1", 1, "B", "3", "Next") + "," + String.format(row, "b3", "B3", 3, "B", "3", "Out") + ","
        + String.format(row, "a1", "A1", 1, "A", "3", "Next") + "," + String.format(row, "bad", "Bad", 4, "A", "many", "") + "]");
    startService();
    final Latest<StandingsEntry[]> standings = new Latest<>();
    new StandingsClient(app, "UCL", new StandingsListener.StandingsListenerStub() {
      @Override public void onStandingsUpdate(StandingsEntry[] s) { standings.set(s); }
    }).connect();

    StandingsEntry[] s = await(standings::get);
    assertEquals(4, s.length);
    // Sorted by group, then by position.
    assertArrayEquals(new String[] {"A1", "B1", "B2", "B3"}, new String[] {s[0].team, s[1].team, s[2].team, s[3].team});
    // Distinct Qualify values are numbered from the top of each group: Next is 1 and Out is 2
    // within B.
    assertArrayEquals(new int[] {1, 1, 1, 2}, new int[] {s[0].qualifyType, s[1].qualifyType, s[2].qualifyType, s[3].qualifyType});

    // relegation counts from the bottom: a row that joins the last one's bucket live is numbered with it
    String groupC = "," + String.format(row, "c1", "C1", 1, "C", "3", "Next") + "," + String.format(row, "c2", "C2", 2, "C", "3", "");
    item("standings_UCL_EN", "[" + String.format(row, "c4", "C4", 4, "C", "3", "Down") + groupC + "," + String.format(row, "c3", "C3", 3, "C", "3", "") + "]");
    // With C4 Down and C3 empty, Down is counted from the bottom and gets -1, while the table
    // holds only group C's four rows.
    await(() -> standings.get().length == 4 && standings.get()[3].qualifyType == -1);
    item("standings_UCL_EN", "[" + String.format(row, "c4", "C4", 4, "C", "3", "Down") + groupC + "," + String.format(row, "c3", "C3", 3, "C", "3", "Down") + "]");
    // Index 2 is C3, so this waits until its new Qualify has arrived.
    s = await(() -> standings.get()[2].qualify != null ? standings.get() : null);
    // C3 now shares C4's Down bucket and is numbered -1 with it, while C2, with no Qualify, gets
    // 0.
    assertArrayEquals(new int[] {1, 0, -1, -1}, new int[] {s[0].qualifyType, s[1].qualifyType, s[2].qualifyType, s[3].qualifyType});
  }

  @Test
  public void commandRowsChangedAndDeletedBetweenPollsReachTheListener() throws Exception {
    item("news_EN", "[" + newsRow("a", "article", "202601010900", "{\"title\":\"First\"}") + ","
        + newsRow("b", "article", "202601020900", "{\"title\":\"Second\"}") + "]");
    startService();
    final Latest<News[]> news = new Latest<>();
    new NewsClient(app, new NewsListener.NewsListenerStub() {
      @Override public void onNewsUpdate(News[] n) { news.set(n); }
    }).connect();
    assertEquals(2, await(news::get).length);

    // The new file drops b and changes a, so the listener must see one row carrying the new title.
    item("news_EN", "[" + newsRow("a", "article", "202601030900", "{\"title\":\"First, updated\"}") + "]");
    // Waits for the one-row push, because the earlier two-row array stays until replaced.
    News[] n = await(() -> news.get().length == 1 ? news.get() : null);
    assertEquals("First, updated", ((NewsArticle) n[0]).title);
  }

  @Test
  public void aRestartedServiceServesTheCacheWithTheServerDown() throws Exception {
    startService();
    final Latest<Data> data = new Latest<>();
    new DataClient(app, new DataListener.DataListenerStub() {
      @Override public void onData(Data d) { data.set(d); }
    }).connect();
    Data live = await(data::get);
    // With the server stopped, a second service can answer only from what the first one stored.
    push.stop();

    // Binds the component to a newly created service instance; the first one is not destroyed
    // here.
    startService();
    final Latest<Data> cached = new Latest<>();
    new DataClient(app, new DataListener.DataListenerStub() {
      @Override public void onData(Data d) { cached.set(d); }
    }).connect();
    // Data equality covers match, languages and competitions, the values its constructor takes in
    // the first test.
    assertEquals(live, await(cached::get));
  }
}
