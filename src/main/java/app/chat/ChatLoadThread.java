package app.chat;

/**
 * Started when a chat opens: refreshes the buddy from the server (vCard) off the UI thread, then
 * shows the buddy's name and presence.
 */
final class ChatLoadThread extends Thread {
    private ConversationActivity owner;

    ChatLoadThread(ConversationActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        // With no contact the server load is skipped, but the refresh below still runs.
        if (owner.contact != null) {
            XmppManager.getInstance().loadContact(owner.contact.username);
        }
        owner.runOnUiThread(new ConversationStatusRunnable(owner));
    }

    /** Runs ConversationActivity.refresh on the UI thread. */
    static final class ConversationStatusRunnable implements Runnable {
        private ConversationActivity owner;

        ConversationStatusRunnable(ConversationActivity activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            // The screen may have closed while the load ran. alive keeps refresh off a closed
            // activity.
            if (owner.alive) {
                owner.refresh();
            }
        }
    }
}
