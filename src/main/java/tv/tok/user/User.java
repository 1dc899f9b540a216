/*
 * Mutable user record shared through UserManager. The username is fixed. Display name, avatar and
 * subscription are volatile and changed only by the package's setters, so threads reading them see
 * the latest value.
 */
package tv.tok.user;

/**
 * A chat server user: the username (the local part of the JID, unescaped: an email account reads
 * as its address), the name shown for them, their photo and the roster subscription the signed-in
 * user has with them.
 */
public class User {

    public enum Subscription {
        NONE, TO, FROM, BOTH
    }

    private final String username;
    /**
     * Null means no nickname; getDisplayName then falls back to the username.
     */
    private volatile String displayName;
    private volatile byte[] avatar;
    private volatile Subscription subscription;

    public User(String username, String displayName, Subscription subscription) {
        this.username = username;
        this.displayName = displayName;
        this.subscription = subscription;
    }

    public String getUsername() {
        return username;
    }

    /** The nickname when one is known, else the username. */
    public String getDisplayName() {
        return displayName != null ? displayName : username;
    }

    /** The photo of the user's vCard (image bytes), null when there is none. */
    public byte[] getAvatar() {
        // Returns the stored array itself, not a copy.
        return avatar;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Package-private: only code in tv.tok.user, such as UserManager.refresh, changes these
     * values.
     */
    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
