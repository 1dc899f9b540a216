/*
 * Signs in through TokTvClient and, on success, keeps the username, password and registered flag
 * in AppConfig's preferences. The read methods take the session from those keys: a stored username
 * means someone is signed in. Before TokTv.init no preferences can be reached, so nobody counts as
 * signed in.
 */
package tv.tok.auth;

import android.content.Context;
import android.content.SharedPreferences;

import org.jivesoftware.smack.sasl.SASLErrorException;

import tv.tok.AppConfig;
import tv.tok.TokTv;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

/**
 * The signed-in user. A successful login keeps the credentials, so the client reconnects with them
 * on the next start.
 */
public class Session {

    public interface LoginCallback {
        void onSuccess();

        void onInvalidCredentials();

        void onError(Exception e);
    }

    public static void login(final Context context, final LoginRequest request, final LoginCallback callback) {
        // The client reports the outcome through the callback, and the credentials are kept only
        // in onSuccess. A failed attempt leaves any earlier session's keys as they were.
        TokTvClient.getInstance().login(request.username, request.password, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                // apply writes in the background, but the in-memory preferences change at once, so
                // isActive is already true when callback.onSuccess runs.
                AppConfig.getPreferences(context).edit()
                        .putString("session.username", request.username)
                        .putString("session.password", request.password)
                        .putBoolean("session.registered", request.registered)
                        .apply();
                callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                // The server rejected the SASL authentication, meaning the credentials were
                // refused. Any other failure, such as no connection, goes to onError.
                if (e instanceof SASLErrorException) {
                    callback.onInvalidCredentials();
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    private static SharedPreferences preferences() {
        Context context = TokTv.getContext();
        // This is null before TokTv.init, so the readers below answer as if nobody were signed in.
        return context != null ? AppConfig.getPreferences(context) : null;
    }

    /** A user is signed in. */
    public static boolean isActive() {
        SharedPreferences preferences = preferences();
        // Only the username key decides whether a session is active.
        return preferences != null && preferences.getString("session.username", null) != null;
    }

    /** The signed-in user has a registered account. */
    public static boolean isRegistered() {
        // The flag comes from LoginRequest.registered as stored at login; it defaults to false.
        return isActive() && preferences().getBoolean("session.registered", false);
    }

    /** Null when nobody is signed in. */
    public static User getCurrentUser() {
        // Builds the user from the stored username through UserManager; no server call is made
        // here.
        return isActive() ? UserManager.fromUsername(TokTv.getContext(), preferences().getString("session.username", null)) : null;
    }

    /** The kept password, for the client's reconnection. */
    public static String getPassword() {
        SharedPreferences preferences = preferences();
        // Returns null when no password is stored or before init.
        return preferences != null ? preferences.getString("session.password", null) : null;
    }
}
