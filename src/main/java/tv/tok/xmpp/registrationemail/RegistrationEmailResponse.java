/*
 * Carries the two values read from the server's reply; either is null when the reply lacked its
 * element.
 */
package tv.tok.xmpp.registrationemail;

/**
 * The account the chat server created for an email address.
 */
public class RegistrationEmailResponse {
    private final String username;
    private final String password;

    public RegistrationEmailResponse(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
