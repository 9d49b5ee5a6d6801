package app.chat;

/**
 * Posted after older messages were loaded on reaching the top of the list: the next time the top
 * is reached may load again.
 */
final class ReloadDoneRunnable implements Runnable {
    private ConversationActivity owner;

    ReloadDoneRunnable(ConversationActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        // Until this runs, reaching the top again does not load more messages.
        ConversationActivity.clearReloadPending(owner);
    }
}
