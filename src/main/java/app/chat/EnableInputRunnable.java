package app.chat;

import com.vallerio.pqchat.R;

/**
 * Online again: the text field and Send take input again.
 */
final class EnableInputRunnable implements Runnable {
    private GroupConversationActivity activity;

    EnableInputRunnable(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Reverses DisableInputRunnable; also a view change, so it runs on the UI thread.
        activity.findViewById(R.id.message).setEnabled(true);
        activity.findViewById(R.id.send).setEnabled(true);
    }
}
