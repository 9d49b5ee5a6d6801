/*
 * Handles a tap on a contact request's decline button by queuing a ContactRemover for that request
 * on XmppManager and then cancelling the dialog.
 */
package app.chat;

import android.view.View;

final class DeclineRequestClickListener implements View.OnClickListener {
    private BuddyAlertDialog dialog;
    private Contact request;

    DeclineRequestClickListener(BuddyAlertDialog dialog, Contact request) {
        this.dialog = dialog;
        this.request = request;
    }

    @Override
    public final void onClick(final View view) {
        XmppManager.enqueueTask(new ContactRemover(request));
        dialog.cancel();
    }
}
