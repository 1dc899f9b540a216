/*
 * Checked exception for text that cannot be parsed as a bare JID; it keeps the parser's exception
 * as its cause.
 */
package tv.tok.user;

/** The text is not a user's JID. */
public class InvalidJidException extends Exception {
    public InvalidJidException(String jid, Throwable cause) {
        super("invalid JID: " + jid, cause);
    }
}
