/*
 * Wraps whatever made registerEmail fail; isConflict reads the cause.
 */
package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Email registration failed; a conflict means the address already has an account.
 */
public class RegistrationEmailException extends Exception {

    public RegistrationEmailException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isConflict() {
        Throwable cause = getCause();
        // True only for an XMPP error reply with condition conflict; network failures and other
        // causes give false.
        return cause instanceof XMPPException.XMPPErrorException
                && ((XMPPException.XMPPErrorException) cause).getXMPPError().getCondition() == XMPPError.Condition.conflict;
    }
}
