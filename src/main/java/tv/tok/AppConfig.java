/*
 * Holds the SDK's settings as public static fields that other classes read each time they use
 * them. getPreferences opens the private "toktv" preferences file, where Session keeps the
 * signed-in account.
 */
package tv.tok;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The social SDK's settings.
 */
public class AppConfig {

    /**
     * The prefix of the SDK's log tags; Analytics and ChatManager append a suffix of their own.
     */
    public static final String LOG_TAG = "TokTv";

    /** Facebook sign-in is offered on the login screens (its service is a stand-in here). */
    public static boolean facebookLoginEnabled = false;

    /** Email registration and login are offered on the login screens. */
    public static boolean emailLoginEnabled = true;

    /** The chat screen opens without asking for the location permission first. */
    public static boolean skipLocationPermissionRequest = false;

    /** The chat server: its address, client port and XMPP domain (see stubs/prosody). */
    public static String chatServerHost = "127.0.0.1";
    public static int chatServerPort = 5222;
    public static String chatServerDomain = "toktv.local";

    /** The VFC that the social button opens (a room of the chat server's MUC service). */
    public static String socialVfcId = "fans";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("toktv", Context.MODE_PRIVATE);
    }
}
