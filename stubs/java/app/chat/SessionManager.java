// Stand-in for the paid-edition ("premium") session check of the app's store account (no store or
// billing service here): it always answers that the session is not premium.
package app.chat;

public final class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /** Unpaid: no purchase is ever made here. */
    public boolean isPremium() {
        return false;
    }
}
