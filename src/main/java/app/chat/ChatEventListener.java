package app.chat;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * What XmppManager tells the screen in front (statusListener): a stored incoming message (all -1
 * and null when it belongs to no open chat), a delivery status of a sent one, a chat state, a
 * message deleted by its sender, and a closed connection.
 */
public interface ChatEventListener {
    void onMessageReceived(int id, int timeId, String body, String sender, int media, String serverId, long expiry);

    void onTimestampUpdated(String serverId, int status, long expiry);

    /**
     * state is one of Smack's chat states (active, composing, paused, inactive or gone), reported
     * for the sender in from.
     */
    void onChatStateChanged(String from, ChatState state);

    void onErrorOccurred(String serverId);

    void onConnectionClosed();
}
