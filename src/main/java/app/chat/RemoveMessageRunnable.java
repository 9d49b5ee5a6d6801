package app.chat;

/**
 * Runs on the UI thread after the sender deleted a message for everyone (CommandPacketListener has
 * removed the stored row): takes the entry with that server id off the open list.
 */
final class RemoveMessageRunnable implements Runnable {
    private ConversationActivity chat;
    private GroupConversationActivity group;
    private String serverId;

    RemoveMessageRunnable(ConversationActivity activity, String serverId) {
        this.chat = activity;
        this.serverId = serverId;
    }

    RemoveMessageRunnable(GroupConversationActivity activity, String serverId) {
        this.group = activity;
        this.serverId = serverId;
    }

    @Override
    public final void run() {
        // Only one constructor runs, so one field stays null; the chat screen is used whenever it
        // is set.
        java.util.ArrayList<CacheEntry> messages = chat != null ? chat.messages : group.messages;
        ChatMessageAdapter adapter = chat != null ? chat.messageAdapter : group.messageAdapter;
        // Runs backwards so removals do not shift the rows still to be checked; every matching
        // entry is removed.
        for (int i = messages.size() - 1; i >= 0; i--) {
            // Case is ignored, and entries without a server id are kept.
            if (messages.get(i).serverId != null && messages.get(i).serverId.equalsIgnoreCase(serverId)) {
                messages.remove(i);
            }
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
    }
}
