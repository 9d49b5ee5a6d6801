/*
 * Handles a tap on a contact request's accept button by queuing an AcceptRequestAction for that
 * request on XmppManager and then cancelling the dialog.
 */
package app.chat;

import android.view.View;

final class AcceptRequestClickListener implements View.OnClickListener {
    private BuddyAlertDialog dialog;
    private Contact request;

    AcceptRequestClickListener(BuddyAlertDialog dialog, Contact request) {
        this.dialog = dialog;
        this.request = request;
    }

    @Override
    public final void onClick(final View view) {
        XmppManager.enqueueTask(new AcceptRequestAction(request));
        dialog.cancel();
    }
}
