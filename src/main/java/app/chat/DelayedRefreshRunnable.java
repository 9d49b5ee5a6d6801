package app.chat;

import android.os.Handler;

/**
 * Scrolls the locker list to its newest entry once the list has laid out a new row.
 */
final class DelayedRefreshRunnable implements Runnable {
    private ChatFragment fragment;
    private Handler handler;

    DelayedRefreshRunnable(ChatFragment fragment, Handler handler) {
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (fragment.messageList != null && fragment.messages != null) {
            fragment.messageList.smoothScrollToPosition(fragment.messages.size() - 1);
        }
        handler.removeCallbacks(this);
    }
}
