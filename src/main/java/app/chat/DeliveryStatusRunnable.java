package app.chat;

/**
 * Applies a delivery status (1 server, 2 received, 3 displayed, 4 acknowledged) to the sent entry
 * with that server id. An expiry other than -1 is the absolute time when a timed message goes.
 */
final class DeliveryStatusRunnable implements Runnable {
    private ConversationActivity owner;
    private String serverId;
    private int status;
    private long expiry;

    DeliveryStatusRunnable(ConversationActivity activity, String serverId, int status, long expiry) {
        this.owner = activity;
        this.serverId = serverId;
        this.status = status;
        this.expiry = expiry;
    }

    @Override
    public final void run() {
        // Every matching entry is updated, so duplicates of one server id all change.
        for (int i = 0; i < owner.messages.size(); i++) {
            CacheEntry entry = owner.messages.get(i);
            // Server ids compare ignoring case; entries of any other kind are never touched.
            if (entry.kind == 1 && entry.serverId != null && entry.serverId.equalsIgnoreCase(serverId)) {
                // A late "received" never lowers a status already reported.
                if (status > entry.status) {
                    entry.status = status;
                }
                if (expiry != -1L) {
                    entry.expiry = expiry;
                }
                // Set whenever status 4 arrives, independent of the order check above.
                if (status == 4) {
                    entry.acknowledged = true;
                }
            }
        }
        // The adapter is refreshed even when no entry matched.
        owner.messageAdapter.setMessages(owner.messages);
        owner.messageAdapter.notifyDataSetChanged();
    }
}
