/*
 * Shows one match, chosen by setMatchId, which must come before the view is created because
 * onCreateView builds the MatchClient with that id. The client connects in onStart and disconnects
 * in onStop, so updates arrive only while the screen is started. Each MatchUpdates callback
 * replaces one part of the view wholesale: the bar, the events, the comments or one side's
 * line-up. The lists go through showRows, which turns arrays of text parts into one TextView row
 * each.
 */
package tv.tok.juventuschina.ui.fragments.match;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.Analytics;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.Match;
import tv.tok.juventuschina.lightstreamer.MatchClient;
import tv.tok.juventuschina.lightstreamer.MatchComment;
import tv.tok.juventuschina.lightstreamer.MatchEvent;
import tv.tok.juventuschina.lightstreamer.MatchListener.MatchListenerStub;
import tv.tok.juventuschina.lightstreamer.MatchPlayer;
import tv.tok.juventuschina.ui.activities.actions.ActionItem;
import tv.tok.juventuschina.ui.fragments.BaseFragment;
import tv.tok.juventuschina.ui.sharedviews.MatchBar;

/**
 * The live match: its bar, events, comments and the two line-ups, following the match through a
 * MatchClient while the screen is started. On connecting, the service hands over what it has.
 */
public class MatchFragment extends BaseFragment {
    /**
     * Held from onCreate; showRows builds every row with it.
     */
    private Context context;
    private String matchId;
    /**
     * Created with each view; connect and disconnect pair with onStart and onStop.
     */
    private MatchClient client;

    private MatchBar matchBar;
    private LinearLayout events;
    private LinearLayout comments;
    private LinearLayout homePlayers;
    private LinearLayout awayPlayers;

    @Nullable
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.match);
    }

    @Nullable
    @Override
    public ActionItem[] getActions(Context context) {
        // No actions, so the toolbar shows none on this screen.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Takes matchId as it is now; a later setMatchId does not reach this client.
        client = new MatchClient(context, matchId, new MatchUpdates());
        View view = inflater.inflate(R.layout.fragment_match, container, false);
        matchBar = (MatchBar)view.findViewById(R.id.matchbar);
        events = (LinearLayout)view.findViewById(R.id.match_events);
        comments = (LinearLayout)view.findViewById(R.id.match_comments);
        homePlayers = (LinearLayout)view.findViewById(R.id.match_home_players);
        awayPlayers = (LinearLayout)view.findViewById(R.id.match_away_players);
        // Recorded under the screen name "Match" each time the view is built.
        Analytics.trackScreen(context, "Match");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this no callback reaches the lists until the next onStart connects again.
        client.disconnect();
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    /**
     * Replaces the list's rows, one per line, skipping the empty parts of each line.
     */
    private void showRows(LinearLayout list, String[][] lines) {
        // Old rows go first, so each call shows exactly the lines given; an empty array leaves the
        // list blank.
        list.removeAllViews();
        for(String[] parts : lines) {
            StringBuilder line = new StringBuilder();
            for(String part : parts) {
                // Null and empty parts are skipped and the rest joined by two spaces, so {"12'",
                // "goal", "", "P2"} becomes "12'  goal  P2"; a line with no text parts gives an
                // empty row.
                if(!TextUtils.isEmpty(part))
                    line.append(line.length() > 0 ? "  " : "").append(part);
            }
            TextView row = new TextView(context);
            row.setText(line);
            list.addView(row);
        }
    }

    private void showPlayers(LinearLayout list, MatchPlayer[] players) {
        // One line per player, jersey number then last name, e.g. "10  Name".
        String[][] lines = new String[players.length][];
        for(int i=0;i<players.length;i++)
            lines[i] = new String[] { players[i].jersey, players[i].lastName };
        showRows(list, lines);
    }

    private class MatchUpdates extends MatchListenerStub {
        @Override
        public void onMatch(Match match) throws RemoteException {
            // Hands the whole match to MatchBar, which redraws teams, logos, score, status and
            // competition together.
            matchBar.setMatch(match);
        }

        @Override
        public void onHomePlayers(MatchPlayer[] players) throws RemoteException {
            showPlayers(homePlayers, players);
        }

        @Override
        public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {
            showPlayers(awayPlayers, players);
        }

        @Override
        public void onComments(MatchComment[] matchComments) throws RemoteException {
            // Each comment becomes "time  description".
            String[][] lines = new String[matchComments.length][];
            for(int i=0;i<matchComments.length;i++)
                lines[i] = new String[] { matchComments[i].time, matchComments[i].description };
            showRows(comments, lines);
        }

        @Override
        public void onEvents(MatchEvent[] matchEvents) throws RemoteException {
            String[][] lines = new String[matchEvents.length][];
            // Each event joins time, type and up to two players; a missing second player is simply
            // left out by showRows.
            for(int i=0;i<matchEvents.length;i++)
                lines[i] = new String[] { matchEvents[i].time, matchEvents[i].type, matchEvents[i].player1, matchEvents[i].player2 };
            showRows(events, lines);
        }
    }
}
