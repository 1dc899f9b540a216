/*
 * Downloads a JSON document from a URL on a new background thread and turns it into a VideoInfo
 * holding a cover string and arrays of highlights, plays and players. load() reads the whole body
 * as UTF-8 text, parses it, and delivers one result, onError or onLoaded, through a post to the
 * main thread. A missing required key raises JSONException, which is reported through onError,
 * while absent url fields become null and an absent default flag becomes false.
 */
package tv.tok.videoplatform.highlights.data;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo {
  /**
   * Both methods are invoked through a post to the main thread.
   */
  public interface Callback {
    void onError(Exception e);
    void onLoaded(VideoInfo info);
  }

  public static class Player {
    public String name;
    public String picture;
    public String duration;
    public String url;
  }

  public static class Play {
    public String name;
    public String duration;
    public String url;
  }

  public static class Highlight {
    public String name;
    public String url;
    public boolean isDefault;
  }

  /**
   * Returns at once; the download and parsing run on a new thread started for each call.
   */
  public static void load(final String url, final Callback callback) {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override public void run() {
        // Get the raw contents of the URL.
        String contents = null;
        // Try-with-resources closes the reader on success and failure alike; any exception while
        // opening or reading, including a malformed URL, goes to onError.
        try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
          StringBuilder out = new StringBuilder();
          // Reads in 1024-char chunks; read() returns -1 at end of stream, and only the rsz
          // characters actually filled are appended.
          char[] buf = new char[1024];

          for (;;) {
            int rsz = reader.read(buf);
            if (rsz < 0) {
              break;
            }
            out.append(buf, 0, rsz);
          }

          contents = out.toString();
        } catch (Exception e) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              callback.onError(e);
            }
          });
          return;
        }

        // Attempt to convert the contents into a video info instance.
        final VideoInfo videoInfo = new VideoInfo();
        try {
          JSONObject json = new JSONObject(contents);
          // The cover is optional, unlike the three arrays below.
          videoInfo.cover = json.optString("cover");
          // All three arrays are required; a missing one, or any required field inside them,
          // aborts the whole load with onError.
          videoInfo.highlights = parseHighlights(json.getJSONArray("highlights"));
          videoInfo.plays = parsePlays(json.getJSONArray("plays"));
          videoInfo.players = parsePlayers(json.getJSONArray("players"));
        } catch (JSONException e) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              callback.onError(e);
            }
          });
          return;
        }

        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onLoaded(videoInfo);
          }
        });
      }
    }).start();
  }

  private static VideoInfo.Highlight[] parseHighlights(JSONArray json) throws JSONException {
    List<VideoInfo.Highlight> highlights = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject jsonHighlight = json.getJSONObject(i);
      VideoInfo.Highlight highlight = new VideoInfo.Highlight();
      highlight.name = jsonHighlight.getString("name");
      // The null fallback leaves url null when the key is absent.
      highlight.url = jsonHighlight.optString("url", null);
      highlight.isDefault = jsonHighlight.optBoolean("default", false);

      highlights.add(highlight);
    }

    // An empty JSON array yields a zero-length array, which HighlightsBox handles by hiding its
    // controls.
    return highlights.toArray(new VideoInfo.Highlight[highlights.size()]);
  }

  private static VideoInfo.Play[] parsePlays(JSONArray json) throws JSONException {
    List<VideoInfo.Play> plays = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject jsonPlay = json.getJSONObject(i);
      VideoInfo.Play play = new VideoInfo.Play();
      play.name = jsonPlay.getString("name");
      play.duration = jsonPlay.getString("duration");
      play.url = jsonPlay.optString("url", null);

      plays.add(play);
    }

    return plays.toArray(new VideoInfo.Play[plays.size()]);
  }

  private static VideoInfo.Player[] parsePlayers(JSONArray json) throws JSONException {
    List<VideoInfo.Player> players = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      JSONObject jsonPlayer = json.getJSONObject(i);
      VideoInfo.Player player = new VideoInfo.Player();
      player.name = jsonPlayer.getString("name");
      player.picture = jsonPlayer.getString("picture");
      player.duration = jsonPlayer.getString("duration");
      player.url = jsonPlayer.optString("url", null);

      players.add(player);
    }

    return players.toArray(new VideoInfo.Player[players.size()]);
  }

  /**
   * Filled by load() before onLoaded() runs; the three arrays are non-null at that point.
   */
  public String cover;
  public VideoInfo.Highlight[] highlights;
  public VideoInfo.Play[] plays;
  public VideoInfo.Player[] players;

  /**
   * Private, so instances come only from load().
   */
  private VideoInfo() {
    // Do nothing.
  }
}
