/*
 * Shows the page from the "url" extra in a WebView and reports one analytics event per load. The
 * client clears a failure flag when a page starts. It sets the flag and reports failure on a
 * main-frame error. On finish it reports success only if no such error occurred. Category, label
 * and both action names come from the intent extras.
 */
package tv.tok.ui.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.R;

/**
 * A web page (extra "url"), tracked under "analytics_category" as "analytics_action_loaded" or
 * "analytics_action_failed" with "analytics_label".
 */
public class WebActivity extends BaseActivity {

    public WebActivity() {
        super(R.layout.toktv_activity_web);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAborted()) {
            return;
        }
        final String url = getIntent().getStringExtra("url");
        final String category = getIntent().getStringExtra("analytics_category");
        final String label = getIntent().getStringExtra("analytics_label");
        setBackEnabled(true);
        // The raw URL doubles as the toolbar title.
        setToolbarTitle(url);
        WebView web = (WebView) findViewById(R.id.toktv_web);
        web.setWebViewClient(new WebViewClient() {
            // Per-load state in the client, reset by each onPageStarted.
            private boolean failed;

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for sub-resources such as images or scripts are ignored; only the page
                // itself counts.
                if (request.isForMainFrame()) {
                    failed = true;
                    Analytics.trackEvent(WebActivity.this, category, getIntent().getStringExtra("analytics_action_failed"), label);
                }
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // onPageFinished still runs after a failed load, so the flag keeps that load from
                // also being reported as loaded.
                if (!failed) {
                    Analytics.trackEvent(WebActivity.this, category, getIntent().getStringExtra("analytics_action_loaded"), label);
                }
            }
        });
        web.loadUrl(url);
    }
}
