package app.chat;

import android.content.DialogInterface;

/** OK on AddBuddyActivity's invalid-number alert: the alert closes and the number can be edited. */
final class InvalidNumberOkListener implements DialogInterface.OnClickListener {
    private AddBuddyActivity activity;

    InvalidNumberOkListener(AddBuddyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the alert is dismissed; the activity is not touched, so it stays open.
        dialog.dismiss();
    }
}
