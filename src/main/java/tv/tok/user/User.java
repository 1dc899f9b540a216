package tv.tok.user;

/**
 * A chat server user: the username (the local part of the JID), the name shown for them and the
 * roster subscription the signed-in user has with them.
 */
public class User {

    public enum Subscription {
        NONE, TO, FROM, BOTH
    }

    private final String username;
    private volatile String displayName;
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

    public Subscription getSubscription() {
        return subscription;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
