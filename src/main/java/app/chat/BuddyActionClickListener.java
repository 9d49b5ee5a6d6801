package app.chat;

import android.view.View;

final class BuddyActionClickListener implements View.OnClickListener {

    private BuddyDialog dialog;

    private Contact buddy;

    BuddyActionClickListener (BuddyDialog dialog, Contact buddy) {
        this.dialog = dialog;
        this.buddy = buddy;
    }

    @Override
    public final void onClick(View v) {

        // The buddy's removal (ContactRemover) is queued before local messages from this buddy are
        // deleted; the dialog closes without waiting for either.
        XmppManager.enqueueTask(new ContactRemover(buddy));

        ConversationActivity.deleteMessagesFrom(buddy.username);

        this.dialog.dismiss();
    }
}
