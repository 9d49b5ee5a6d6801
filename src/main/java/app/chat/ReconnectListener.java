package app.chat;

/**
 * The chat screens' part of the connection events beside XmppManager.ConnectionStateListener: a
 * reconnection attempt is under way.
 */
public interface ReconnectListener {
    /**
     * Called when an attempt starts, not when it succeeds.
     */
    void onReconnecting();
}
