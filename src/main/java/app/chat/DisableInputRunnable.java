package app.chat;

import com.vallerio.pqchat.R;

/**
 * Offline: nothing can be typed or sent until EnableInputRunnable runs.
 */
final class DisableInputRunnable implements Runnable {
    private GroupConversationActivity activity;

    DisableInputRunnable(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Changes views, so it has to run on the UI thread, as EnableInputRunnable does.
        activity.findViewById(R.id.message).setEnabled(false);
        activity.findViewById(R.id.send).setEnabled(false);
    }
}
