/*
 * Names who vouches for the account: "host" when TokTv was initialized with a LoginHandler, else
 * "email". get decides again on every call and ignores its context.
 */
package tv.tok;

import android.content.Context;

/**
 * Who vouches for the user's account: the host app, when it handed in a login handler, else the
 * SDK's own email accounts.
 */
public class IdentityProvider {
    private final String id;

    private IdentityProvider(String id) {
        this.id = id;
    }

    public static IdentityProvider get(Context context) {
        return new IdentityProvider(TokTv.getLoginHandler() != null ? "host" : "email");
    }

    public String getId() {
        return id;
    }
}
