package app.chat;

import android.widget.Toast;

/** Shows a media transfer error of a one-to-one chat on the UI thread. */
final class TransferErrorNotifier implements Runnable {
    private GroupMessageListener owner;
    private int code;
    private String description;

    TransferErrorNotifier(GroupMessageListener owner, int code, String description) {
        this.owner = owner;
        this.code = code;
        this.description = description;
    }

    @Override
    public final void run() {
        // The message is dropped silently when the activity is gone or there is no text to show.
        if (owner.activity.alive && description != null) {
            Toast.makeText(owner.activity, description, Toast.LENGTH_SHORT).show();
        }
    }
}
