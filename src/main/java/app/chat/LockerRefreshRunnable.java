package app.chat;

/**
 * Redraws the locker list after an entry was added to it; meant for the UI thread.
 */
final class LockerRefreshRunnable implements Runnable {
    private LockerFragment fragment;

    LockerRefreshRunnable(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // adapter is null until initialize() runs with a list view. Until then nothing is redrawn.
        if (fragment.adapter != null) {
            // Reassigned because initialize() replaces messages with a new list, and the adapter
            // would otherwise still hold the old one.
            fragment.adapter.messages = fragment.messages;
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
