/*
 * Runnable that hands the holder's conversation messages to its adapter, then notifies it so bound
 * views redraw.
 */
package app.chat;

final class AdapterRefresher implements Runnable {

    private ConversationHolder parent;

    AdapterRefresher (ConversationHolder parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.conversation.messageAdapter.setMessages(parent.conversation.messages);
        parent.conversation.messageAdapter.notifyDataSetChanged();
    }
}
