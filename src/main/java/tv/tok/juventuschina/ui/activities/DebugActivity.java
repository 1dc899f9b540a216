/*
 * Builds its whole screen in code: one padded text with the push server URL, adapter and language
 * from AppLog, then the match AppLog holds, inside a ScrollView so a long text scrolls.
 */
package tv.tok.juventuschina.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.Match;

/**
 * Debug builds' screen: the settings in force and the match the home screen shows.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug);
        // AppLog.match may be null; the last line then reads "match: none" instead of a score
        // line.
        Match match = AppLog.match;
        TextView text = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        text.setPadding(padding, padding, padding, padding);
        // A known match shows its optaMatch value, then for example "Home 2 - 1 Away (status)".
        text.setText("push server: " + AppLog.Features.getPushServerUrl()
                + "\nadapter: " + AppLog.Features.getAdapter()
                + "\nlanguage: " + AppLog.LANGUAGE_CODE
                + "\nmatch: " + (match == null ? "none" : match.optaMatch + " " + match.homeName + " "
                + match.homeScore + " - " + match.awayScore + " " + match.awayName + " (" + match.status + ")"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
