package app.chat;

import android.view.View;

/**
 * Closes the remove-account dialog and keeps the account.
 */
final class RemoveAccountCancelListener implements View.OnClickListener {
    private RemoveAccountDialog dialog;

    RemoveAccountCancelListener(RemoveAccountDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // cancel, not dismiss, so the dialog's cancel listener also runs.
        this.dialog.cancel();
    }
}
