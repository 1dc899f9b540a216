/*
 * Fetches a URL with HttpURLConnection and returns the body as a stream, using FileCache keyed by
 * method, URL and params. A cached copy younger than freshnessMillis is returned with no request.
 * A copy older than maxStaleMillis is dropped. Any copy in between is revalidated with
 * If-Modified-Since and If-None-Match, and a 304 serves the cached body. A 200 is either copied
 * into the cache and read back from it, or streamed straight from the connection when useCache is
 * false. The first fetch builds the shared user agent and the 30 MiB cache once, under a static
 * lock.
 */
package tv.tok.juventuschina.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.juventuschina.util.FileIo;

@SuppressWarnings("unused")
public class HttpClient {
  public enum Method {
    GET, POST,
  }

  /**
   * subRange maps a child's 0–100 onto from..to of the parent; for subRange(5, 100), an input of
   * 50 gives 5 + round(95 × 0.5) = 5 + 48 = 53.
   */
  public static abstract class ProgressListener {
    protected abstract void onProgress (int percent);

    private void notifyProgress (int percent) {
      onProgress(percent);
    }

    private ProgressListener subRange (final int from, final int to) {
      return new ProgressListener() {
        @Override
        protected void onProgress (int percent) {
          ProgressListener.this.notifyProgress(from + Math.round((to - from) * percent / 100.0f));
        }
      };
    }
  }

  /**
   * Defaults are a GET with cache and network on, one minute of freshness and 30 days of maximum
   * staleness; a negative freshnessMillis or maxStaleMillis turns that check off.
   */
  public static class Options {
    public Method method;
    public Map<String, String> params;
    public Map<String, String> headers;

    public boolean useCache;
    // If this flag is set to false, the cache is neither read nor
    // written: the response body is streamed directly from the network.

    public boolean useNetwork;
    // If this flag is set to false, the network will never be used;
    // an IOException is thrown if the resource is not contained in the
    // cache or the cached copy is not fresh enough to be used without
    // contacting the server.

    public long freshnessMillis;
    // If cache is active, with this parameter we specify if a cached
    // copy of a resource can be considered valid for a certain time
    // frame; in this case a request to the server won't be send.
    // This value is milliseconds elapsed since the cache copy has been
    // written / updated.

    public long maxStaleMillis;
    // If cache is active, with this parameter we specify for how much
    // time a cached copy of a resource can be kept valid, before being
    // discarded and replaced by fresh content newly fetched from the
    // server.  This value is milliseconds elapsed since the cache
    // copy has been written / updated.

    public Options () {
      this.method = Method.GET;
      this.params = null;
      this.headers = null;
      this.useCache = true;
      this.useNetwork = true;
      this.freshnessMillis = 1000 * 60;
      this.maxStaleMillis = 1000L * 60 * 60 * 24 * 30;
    }
  }

  /**
   * length is taken from the cached Length header or the server's Content-Length, or is -1 when
   * unknown.
   */
  public static class Response {
    private InputStream stream;
    private int length;

    public Response () {
    }

    public InputStream getStream () {
      return this.stream;
    }
  }

  private static final Object INIT_LOCK = new Object();
  private static boolean initialized = false;
  private static FileCache cache = null;
  private static String userAgent = null;

  /**
   * Only the first call does work; later calls take INIT_LOCK and return. The user agent is the
   * WebView default, with " codename/version" appended when the app_codename meta-data is present.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static void initialize (Context context) {
    synchronized (INIT_LOCK) {
      if (!initialized) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String codeName = null, versionName = null;
        try {
          // When the application has no meta-data, metaData is null and getString throws; the
          // Throwable catch below leaves codeName null.
          codeName = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("app_codename");
          if (codeName != null) {
            try {
              versionName = pm.getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
              // ignore
            }
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          try {
            userAgent = WebSettings.getDefaultUserAgent(context); // API17+
          } catch (Throwable ignore) {
          }
        }
        // This fallback builds a WebView, which needs a Looper on this thread; Looper.prepare
        // requires that the thread has none yet.
        if (userAgent == null) {
          Looper.prepare();
          WebSettings settings = new WebView(context).getSettings();
          userAgent = settings.getUserAgentString();
        }
        if (codeName != null && versionName != null) {
          userAgent = userAgent + " " + codeName + "/" + versionName;
        }
        cache = new FileCache(context, "toktv-http-client", 30 * 1024 * 1024);
        initialized = true;
      }
    }
  }

  @NonNull
  public static Response fetch (Context context, String url, final Options options) throws InterruptedException, IOException {
    return fetch(context, url, options, null);
  }

  @NonNull
  public static Response fetch (Context context, String url, final Options options, ProgressListener progressListener) throws InterruptedException, IOException {
    initialize(context);

    long now = System.currentTimeMillis();

    final String method = options.method.name();
    // The key is built from the URL as passed in and the params, which are appended below.
    final String cacheKey = method + " " + url + (options.params != null ? " " + options.params : "");

    FileCache.Entry cacheEntry = null;

    Log.d("JC.HttpClient", "Request: " + cacheKey);

    if (options.useCache) {
      try {
        cacheEntry = cache.open(cacheKey);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        // A file that fails to parse is deleted, and the request continues as if uncached.
        cache.remove(cacheKey);
      }
    }

    checkInterrupted();

    if (cacheEntry != null) {

      Log.d("JC.HttpClient", "Cache entry found for \"" + cacheKey + "\"");

      // Age is now minus the file time; with the default 60000 ms, a copy written 30 s ago is
      // served without any request.
      if ((options.freshnessMillis > -1) && (now - cacheEntry.getModified() <= options.freshnessMillis)) {

        Log.d("JC.HttpClient", "No request will be performed, using fresh cache contents");

        Response response = new Response();
        response.stream = cacheEntry.getStream();
        response.length = -1;
        // Length is stored only when Content-Length was known; an unparseable value or one below
        // -1 becomes -1.
        if (cacheEntry.getHeaders().containsKey("Length")) {
          try {
            response.length = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
          } catch (NumberFormatException nfe) {
          }
          if (response.length < -1) {
            response.length = -1;
          }
        }
        return response;

      }
      else if ((options.maxStaleMillis > -1) && (now - cacheEntry.getModified() > options.maxStaleMillis)) {

        // Past maxStaleMillis the copy is not used even for revalidation: its stream is closed,
        // and no validators are sent.
        Log.d("JC.HttpClient", "Cache entry found, but it is discarded since too old");

        FileIo.closeQuietly(cacheEntry.getStream());
        cacheEntry = null;

      }
      else {

        Log.d("JC.HttpClient", "Cache entry found, but its validity has to be checked with the server");

      }
    }

    String postData = null;

    if ((options.params != null) && (options.params.size() > 0)) {
      StringBuilder builder = new StringBuilder();
      for (Map.Entry<String, String> me : options.params.entrySet()) {
        if (builder.length() > 0) {
          builder.append('&');
        }
        builder.append(URLEncoder.encode(me.getKey(), "UTF-8"));
        builder.append('=');
        builder.append(URLEncoder.encode(me.getValue(), "UTF-8"));
      }
      postData = builder.toString();
    }

    // For GET the encoded params join the query: "?" starts one, a trailing "?" takes them
    // directly, and an existing query gets "&". For POST they become the body below. The cache key
    // keeps the URL as passed in.
    if ((postData != null) && Method.GET.equals(options.method)) {
      int queryStart = url.indexOf('?');
      if (queryStart == -1) {
        url += "?" + postData;
      }
      else if (queryStart == url.length() - 1) {
        url += postData;
      }
      else {
        url += "&" + postData;
      }
    }

    checkInterrupted();

    // This point is reached only without a fresh copy; a copy awaiting revalidation has its stream
    // closed before the throw.
    if (!options.useNetwork) {
      if (cacheEntry != null) {
        FileIo.closeQuietly(cacheEntry.getStream());
      }
      throw new IOException("useNetwork is false, but no local copy in cache is found");
    }

    // setFollowRedirects is static and applies to every HttpURLConnection in the process.
    HttpURLConnection.setFollowRedirects(true);

    URL uri = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestMethod(method);

    Locale loc = Locale.getDefault();
    String lang = loc.getLanguage();

    if ((lang != null) && (lang.length() > 0)) {
      String c = loc.getCountry();
      if ((c != null) && (c.length() > 0)) {
        // For the en_US locale this yields "en-US,en;q=0.8".
        lang += "-" + c.toUpperCase(loc) + "," + lang + ";q=0.8";
      }
      connection.setRequestProperty("Accept-Language", lang);
    }

    connection.setRequestProperty("User-Agent", userAgent);

    // The cached Date is sent as If-Modified-Since and the cached Etag as If-None-Match, so the
    // server can answer 304.
    if (cacheEntry != null) {
      Map<String, String> headers = cacheEntry.getHeaders();
      if (headers != null) {
        String date = headers.get("Date");
        if (date != null) {
          connection.setRequestProperty("If-Modified-Since", date);
          Log.d("JC.HttpClient", "Client request If-Modified-Since header value: " + date);
        }
        String etag = headers.get("Etag");
        if (etag != null) {
          connection.setRequestProperty("If-None-Match", etag);
          Log.d("JC.HttpClient", "Client request If-None-Match header value: " + etag);
        }
      }
    }

    connection.setRequestProperty("Cache-Control", "max-age=0");

    // Set after the defaults, so a caller header with the same name replaces the default.
    if ((options.headers != null) && (options.headers.size() > 0)) {
      for (Map.Entry<String, String> me : options.headers.entrySet()) {
        connection.setRequestProperty(me.getKey(), me.getValue());
      }
    }

    if ((postData != null) && Method.POST.equals(options.method)) {
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        writer.write(postData);
        writer.flush();
      } finally {
        FileIo.closeQuietly(writer);
      }
    }

    checkInterrupted();

    // getResponseCode sends the request if it has not gone yet and reads the status line.
    int statusCode = connection.getResponseCode();

    if (cacheEntry != null) {
      if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

        Log.d("JC.HttpClient", "Cache entry has been validated by the server, using cached contents");

        // Restarts the freshness window, so the next fetch within freshnessMillis skips the
        // network.
        cacheEntry.touch();

        Response response = new Response();
        response.stream = cacheEntry.getStream();
        response.length = -1;
        if (cacheEntry.getHeaders().containsKey("Length")) {
          try {
            response.length = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
          } catch (NumberFormatException nfe) {
          }
          if (response.length < -1) {
            response.length = -1;
          }
        }

        return response;

      }
      else {

        Log.d("JC.HttpClient", "Cache entry has not been validated by the server, new contents will be downloaded");

      }
    }

    // For any status but 304 the cached stream is closed; the file stays until a new body replaces
    // it or the trimmer deletes it.
    if (cacheEntry != null) {
      FileIo.closeQuietly(cacheEntry.getStream());
    }

    // Any status other than 200, including other 2xx codes, ends in an IOException.
    if (statusCode != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("response code " + statusCode);
    }

    final int contentLength = connection.getContentLength();

    // Progress goes to 5% before the body and spans 5–100% during the download.
    if (options.useCache) {
      if (progressListener != null) {
        progressListener.notifyProgress(5);
      }

      Map<String, String> cacheHeaders = new HashMap<>();
      // getContentLength returns -1 when the length is unknown, and then no Length is stored.
      if (contentLength >= 0) {
        cacheHeaders.put("Length", String.valueOf(contentLength));
      }
      String serverDate = connection.getHeaderField("Date");
      String serverEtag = connection.getHeaderField("Etag");

      Log.d("JC.HttpClient", "Server response Date header value: " + serverDate);
      Log.d("JC.HttpClient", "Server response Etag header value: " + serverEtag);

      if (serverDate != null) {
        cacheHeaders.put("Date", serverDate);
      }
      if (serverEtag != null) {
        cacheHeaders.put("Etag", serverEtag);
      }

      InputStream input = null;
      OutputStream output = null;
      boolean complete = false;
      try {
        input = connection.getInputStream();
        output = cache.openForWrite(cacheKey, cacheHeaders);

        final ProgressListener subProgressListener = (progressListener != null ? progressListener.subRange(5, 100) : null);

        int downloadedBytes = 0;
        int read;
        byte[] buf = new byte[1024];
        while ((read = input.read(buf)) != -1) {
          checkInterrupted();
          output.write(buf, 0, read);
          downloadedBytes += read;
          // With contentLength 2000 and 500 bytes read, percent is 25, which subRange turns into 5
          // + round(23.75) = 29.
          if ((contentLength > 0) && (subProgressListener != null)) {
            int percent = Math.round(downloadedBytes * 100.0f / contentLength);
            subProgressListener.notifyProgress(percent);
          }
        }
        complete = true;

      } catch (InterruptedException ie) {
        // Interrupts pass through as they are; any other failure is wrapped in an IOException.
        throw ie;
      } catch (Exception e) {
        Log.w("JC.HttpClient", "error while reading response body", e);
        throw new IOException("error while reading response body", e);
      } finally {
        FileIo.closeQuietly(input);
        // Closing here commits the temp file into the cache. That must happen before cache.open
        // below. A body cut short is removed again.
        FileIo.closeQuietly(output);
        // A non-null output means openForWrite succeeded, so close() committed a file that must be
        // removed when the loop did not finish.
        if (output != null && !complete) {
          cache.remove(cacheKey);
        }
      }

      Log.d("JC.HttpClient", "Cache entry has been created or updated for " + cacheKey);

      checkInterrupted();

      if (progressListener != null) {
        progressListener.notifyProgress(100);
      }

      // The body is read back from the file just written, so the caller gets a file stream. A null
      // Entry or any other failure becomes a single IOException.
      try {
        Response response = new Response();
        response.stream = cache.open(cacheKey).getStream();
        response.length = contentLength;
        return response;
      } catch (Exception e) {
        throw new IOException("unable to retrieve fresh cache entry!");
      }

    }
    else {
      // Without the cache, the connection's own stream is returned and the caller reads from the
      // network.
      Response response = null;

      try {
        response = new Response();
        response.stream = connection.getInputStream();
        response.length = contentLength;
      } catch (Exception e) {
        Log.w("JC.HttpClient", "error while reading response body", e);
        throw new IOException("error while reading response body", e);
      }

      return response;
    }
  }

  /**
   * Called between stages and once per read chunk, so an interrupt takes effect at the next check
   * and not in the middle of a read.
   */
  private static void checkInterrupted () throws InterruptedException {
    if (Thread.interrupted()) {
      // throws an exception and clears the 'interrupted' flag
      throw new InterruptedException();
    }
  }

}
