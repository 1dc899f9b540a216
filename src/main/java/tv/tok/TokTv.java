package tv.tok;

import android.content.Context;

/**
 * The social SDK's entry point. The host app calls init once, before any SDK screen opens.
 */
public class TokTv {

    private static Context appContext;
    private static LoginHandler loginHandler;

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, LoginHandler handler) {
        appContext = context.getApplicationContext();
        loginHandler = handler;
    }

    static boolean isInitialized() {
        return appContext != null;
    }

    public static LoginHandler getLoginHandler() {
        return loginHandler;
    }

    public static boolean isEmailLoginEnabled() {
        return AppConfig.emailLoginEnabled;
    }
}
