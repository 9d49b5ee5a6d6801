package app.chat;

/**
 * Set-up of the app's preferences at start. Every preference the app reads carries its default
 * at the read, so there is nothing to write here.
 */
public final class PQChatPreferences {
    private PQChatPreferences() {
    }

    /**
     * Does nothing, because each read supplies its own default.
     */
    public static void initialize() {
    }
}
