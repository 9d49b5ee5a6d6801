package app.chat;

/**
 * Applies a delivery status (1 server, 2 received, 3 displayed, 4 acknowledged) reported by one
 * member to the sent group entry with that server id. An expiry other than -1 is the absolute time
 * when a timed message goes.
 */
final class GroupStatusRunnable implements Runnable {
    private GroupConversationActivity activity;
    private String serverId;
    private int status;
    private long expiry;

    GroupStatusRunnable(GroupConversationActivity activity, String serverId, int status, long expiry) {
        this.activity = activity;
        this.serverId = serverId;
        this.status = status;
        this.expiry = expiry;
    }

    @Override
    public final void run() {
        // Only kind 1 entries with a server id match, compared without case, and every match is
        // updated rather than just the first.
        for (int i = 0; i < activity.messages.size(); i++) {
            CacheEntry entry = activity.messages.get(i);
            if (entry.kind == 1 && entry.serverId != null && entry.serverId.equalsIgnoreCase(serverId)) {
                // The first member to report a status moves the entry on; a lower one is ignored.
                if (status > entry.status) {
                    entry.status = status;
                }
                // -1 means no expiry came with this status, so any expiry already on the entry is
                // kept.
                if (expiry != -1L) {
                    entry.expiry = expiry;
                }
            }
        }
        // The list is handed back and redrawn even when no entry matched.
        activity.messageAdapter.setMessages(activity.messages);
        activity.messageAdapter.notifyDataSetChanged();
    }
}
