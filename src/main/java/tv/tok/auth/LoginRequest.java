/*
 * Carries the fields of a login attempt to Session.login. They are package-private and set only
 * through the constructor.
 */
package tv.tok.auth;

/**
 * What Session.login signs in with: the account, the provider that vouches for it (null for the
 * SDK's own accounts), whether the account was just created, and whether it is a registered one.
 */
public class LoginRequest {
    final String username;
    final String password;
    final String provider;
    final boolean newAccount;
    final boolean registered;

    public LoginRequest(String username, String password, String provider, boolean newAccount, boolean registered) {
        this.username = username;
        this.password = password;
        this.provider = provider;
        this.newAccount = newAccount;
        this.registered = registered;
    }
}
