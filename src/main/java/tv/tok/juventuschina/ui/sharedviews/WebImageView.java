/*
 * Each setImageUrl call clears the picture, stores the URL in a field and starts a new thread that
 * fetches and decodes the bytes. The bitmap is posted back to the main thread and shown only if
 * the field still holds the same URL, so of several quick calls only the newest shows.
 */
package tv.tok.juventuschina.ui.sharedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.InputStream;

import tv.tok.juventuschina.net.HttpClient;
import tv.tok.juventuschina.util.FileIo;

/**
 * Shows a picture from a URL, fetched off the main thread through HttpClient (and so its file
 * cache). Null clears it; a picture that arrives after the URL changed is dropped.
 */
public class WebImageView extends AppCompatImageView {
    /**
     * Written by setImageUrl and read by the posted check; it is the only link between a finished
     * fetch and the newest request.
     */
    private volatile String url;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        this.url = url;
        // Clears the old picture at once, so nothing stale shows while the new one loads.
        setImageDrawable(null);
        if (url == null) {
            return;
        }
        // The thread uses the application context for the fetch, not the view's own context.
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    in = HttpClient.fetch(context, url, new HttpClient.Options()).getStream();
                    // decodeStream gives null for data it cannot decode, which then shows as no
                    // picture.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Compares the URL this fetch was for with the newest one.
                            if (url.equals(WebImageView.this.url)) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed fetch leaves the view blank; the stream is still closed below.
                    Log.w("JC.WebImageView", "unable to load " + url, e);
                } finally {
                    FileIo.closeQuietly(in);
                }
            }
        }).start();
    }
}
