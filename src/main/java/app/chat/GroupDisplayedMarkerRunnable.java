package app.chat;

/**
 * Posted a moment after an incoming group text is shown: tells its sender, through the room, that
 * the message was displayed (chat marker "displayed", marker kind 1).
 */
final class GroupDisplayedMarkerRunnable implements Runnable {
    private GroupConversationActivity activity;
    private String sender;
    private String serverId;

    GroupDisplayedMarkerRunnable(GroupConversationActivity activity, String sender, String serverId) {
        this.activity = activity;
        this.sender = sender;
        this.serverId = serverId;
    }

    @Override
    public final void run() {
        // By the time this runs, the activity may have no group, or the message may lack a sender
        // or server id. No marker is sent then.
        if (activity.login != null && sender != null && serverId != null) {
            XmppManager.sendRoomChatMarker(activity.login, sender, serverId);
        }
    }
}
