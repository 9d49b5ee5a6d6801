package app.chat;

import android.content.DialogInterface;

/**
 * OK of the blank-name notice on the profile screen: nothing is saved and the screen closes.
 */
final class BlankNameOkListener implements DialogInterface.OnClickListener {
    private ProfileActivity activity;

    BlankNameOkListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Dismissed first, then the screen closes without saving.
        activity.finish();
    }
}
