package app.chat;

import android.os.Handler;

/**
 * Scrolls the locker list to its newest entry once the list has laid out a new row.
 */
final class LockerScrollRunnable implements Runnable {
    private LockerFragment fragment;
    private Handler handler;

    LockerScrollRunnable(LockerFragment fragment, Handler handler) {
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (fragment.messageList != null && fragment.messages != null) {
            // With an empty list this asks for position -1.
            fragment.messageList.smoothScrollToPosition(fragment.messages.size() - 1);
        }
        // Removes any copy of this runnable still queued on its own handler.
        handler.removeCallbacks(this);
    }
}
