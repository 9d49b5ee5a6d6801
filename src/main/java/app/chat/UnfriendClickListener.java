package app.chat;

import android.view.View;

/**
 * "Unfriend" in the remove-buddy dialog: the buddy is removed (ContactRemover), the conversation stays.
 * BuddyActionClickListener is the button that also deletes the conversation.
 */
final class UnfriendClickListener implements View.OnClickListener {
    private BuddyDialog dialog;
    private Contact buddy;

    UnfriendClickListener(BuddyDialog dialog, Contact buddy) {
        this.dialog = dialog;
        this.buddy = buddy;
    }

    @Override
    public final void onClick(View v) {
        // The removal goes to the XMPP task queue, so the dialog closes without waiting for it.
        XmppManager.enqueueTask(new ContactRemover(buddy));
        this.dialog.dismiss();
    }
}
