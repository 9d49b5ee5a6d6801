package app.chat;

/**
 * Told by the message adapters each time the list's first row is built, that is when the user has
 * scrolled to the top: the screen may load older messages.
 */
public interface TopRowListener {
    /**
     * May fire again each time the top row is rebuilt, so loading must cope with repeats.
     */
    void onTopRowShown();
}
