package app.chat;

/**
 * Posted after older messages were loaded on reaching the top of the group list: the next time the
 * top is reached may load again.
 */
final class GroupReloadDoneRunnable implements Runnable {
    private GroupConversationActivity activity;

    GroupReloadDoneRunnable(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Until this runs, reaching the top again starts no second load.
        activity.reloadPending = false;
    }
}
