package app.chat;

/**
 * Posted a moment after an incoming text is shown in the open chat: tells its sender that the
 * message was displayed (chat marker "displayed", marker kind 1).
 */
final class AckDelayRunnable implements Runnable {
    private ConversationActivity owner;
    private String serverId;

    AckDelayRunnable(ConversationActivity activity, String serverId) {
        this.owner = activity;
        this.serverId = serverId;
    }

    @Override
    public final void run() {
        // The contact is read when this runs, not when it was posted. With no contact or no server
        // id, no marker is sent.
        if (owner.contact != null && serverId != null) {
            XmppManager.sendChatMarker(owner.contact.username, serverId, 1);
        }
    }
}
