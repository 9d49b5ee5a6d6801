/*
 * When the sign-up task's dialog is cancelled, this opens LoginActivity from the task's
 * PinActivity and finishes that activity so the PIN screen is not left behind.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;

final class CancelLoginListener implements DialogInterface.OnCancelListener {
    private PinActivity.SignUpTask host;

    CancelLoginListener(PinActivity.SignUpTask task) {
        host = task;
    }

    @Override
    public final void onCancel(final DialogInterface dlg) {
        Intent i = new Intent(host.pinActivity, LoginActivity.class);
        host.pinActivity.startActivity(i);
        host.pinActivity.finish();
    }
}
