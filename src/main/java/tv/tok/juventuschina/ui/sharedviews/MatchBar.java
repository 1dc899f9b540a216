/*
 * Inflates view_matchbar into itself and keeps its logos and text views. setMatch fills them all
 * from one Match, so each update redraws the whole bar. The logos load through WebImageView, which
 * drops a fetch that a newer URL has replaced.
 */
package tv.tok.juventuschina.ui.sharedviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.Match;
import tv.tok.juventuschina.lightstreamer.MatchStatus;

/**
 * The current match in one bar: the teams with their logos, the score, the status, the
 * competition and the matchday.
 */
public class MatchBar extends LinearLayout {
    private final WebImageView homeLogo;
    private final WebImageView awayLogo;
    private final TextView homeName;
    private final TextView awayName;
    private final TextView score;
    private final TextView status;
    private final TextView competition;

    public MatchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the layout's views children of this bar, so the lookups below
        // find them on this view.
        LayoutInflater.from(context).inflate(R.layout.view_matchbar, this, true);
        homeLogo = (WebImageView) findViewById(R.id.matchbar_home_logo);
        awayLogo = (WebImageView) findViewById(R.id.matchbar_away_logo);
        homeName = (TextView) findViewById(R.id.matchbar_home_name);
        awayName = (TextView) findViewById(R.id.matchbar_away_name);
        score = (TextView) findViewById(R.id.matchbar_score);
        status = (TextView) findViewById(R.id.matchbar_status);
        competition = (TextView) findViewById(R.id.matchbar_competition);
    }

    public void setMatch(Match match) {
        homeLogo.setImageUrl(match.homeLogoURL);
        awayLogo.setImageUrl(match.awayLogoURL);
        homeName.setText(match.homeName);
        awayName.setText(match.awayName);
        // Scores of 2 and 1, for example, show as "2 - 1".
        score.setText(match.homeScore + " - " + match.awayScore);
        // The localized status wins when it is not empty; otherwise MatchStatus turns the status
        // value into a label.
        status.setText(!TextUtils.isEmpty(match.localizedStatus) ? match.localizedStatus
                : MatchStatus.getStatusLabel(getContext(), match.status));
        String day = match.matchday != null ? match.matchday : "";
        // Competition and matchday are joined with " · ", e.g. "Cup · Day 5"; without a
        // competition only the matchday shows, and with neither the text is empty.
        competition.setText(match.competition != null ? match.competition + (day.isEmpty() ? "" : " · " + day) : day);
    }
}
