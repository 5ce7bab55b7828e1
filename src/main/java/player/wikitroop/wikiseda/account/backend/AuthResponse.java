package player.wikitroop.wikiseda.account.backend;

/** Outcome of a login, signup or Google login request. */
public class AuthResponse {
    private final boolean authorized;
    private final String token;
    private boolean email, password, name;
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
        return email;
    }

    public void setEmail(boolean error) {
        email = error;
    }

    public boolean passwordIsError() {
        return password;
    }

    public void setPassword(boolean error) {
        password = error;
    }

    public boolean nameIsError() {
        return name;
    }

    public void setName(boolean error) {
        name = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
