/*
 * Maps match status strings to checks and to localized labels. Each check compares one fixed
 * status word, ignoring case, and getStatusLabel picks the string resource of the first check that
 * matches.
 */
package tv.tok.juventuschina.lightstreamer;

import android.content.Context;

import tv.tok.juventuschina.R;

public class MatchStatus {


    /**
     * equalsIgnoreCase on the literal returns false for a null status, so none of these checks
     * throw on null.
     */
    public static boolean isPreMatch(String status) {
        return "PRE-MATCH".equalsIgnoreCase(status);
    }

    public static boolean isLive(String status) {
        return "LIVE".equalsIgnoreCase(status);
    }

    public static boolean isHalfTime(String status) {
        return "HALF-TIME".equalsIgnoreCase(status);
    }

    public static boolean isFull(String status) {
        return "FULL".equalsIgnoreCase(status);
    }

    public static boolean isAbandoned(String status) {
        return "ABANDONED".equalsIgnoreCase(status);
    }

    public static boolean isPostponed(String status) {
        return "POSTPONED".equalsIgnoreCase(status);
    }


    /**
     * Pre-match and unrecognized statuses both yield an empty label. For example, "live" gives the
     * live label, while "PRE-MATCH" or null gives "".
     */
    public static String getStatusLabel(Context context, String status) {
        return (MatchStatus.isLive(status) ? context.getString(R.string.match_status_live) :
                (MatchStatus.isHalfTime(status) ? context.getString(R.string.match_status_half_time) :
                        (MatchStatus.isFull(status) ? context.getString(R.string.match_status_full) :
                                (MatchStatus.isAbandoned(status) ? context.getString(R.string.match_status_abandoned) :
                                        (MatchStatus.isPostponed(status) ? context.getString(R.string.match_status_postponed) : "")))));
    }


}
