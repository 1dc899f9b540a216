package tv.tok;

/**
 * The host app's own sign-in, handed to TokTv.init: the SDK asks for it instead of its own
 * registration screens.
 */
public interface LoginHandler {

    /** The SDK needs a signed-in user (a screen that requires one was opened). */
    void onLoginRequested();

    /** The user chose to sign in with the host app. */
    void login();
}
