/*
 * The authorized flag and token are fixed when the object is built; the per-field error flags
 * start false and the message null, and each is set afterwards on its own.
 */
package player.wikitroop.wikiseda.account.backend;

/** Outcome of a login, signup or Google login request. */
public class AuthResponse {
    private final boolean authorized;
    private final String token;
    /**
     * Each flag marks one input the service rejected; setEmail, setPassword and setName take that
     * error flag, not a field value.
     */
    private boolean emailError, passwordError, nameError;
    private String message;

    public AuthResponse(boolean authorized, String token) {
        this.authorized = authorized;
        this.token = token;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getToken() {
        return token;
    }

    public boolean emailIsError() {
        return emailError;
    }

    public void setEmail(boolean error) {
        emailError = error;
    }

    public boolean passwordIsError() {
        return passwordError;
    }

    public void setPassword(boolean error) {
        passwordError = error;
    }

    public boolean nameIsError() {
        return nameError;
    }

    public void setName(boolean error) {
        nameError = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
