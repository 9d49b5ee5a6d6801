/*
 * When its dialog is cancelled, ends the NFC tag activity with result code 3 instead of a normal
 * result.
 */
package app.chat;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener{
    private NfcTagActivity activity;

    FinishCancelListener(NfcTagActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        // The result must be set before finish so that it reaches the calling activity.
        this.activity.setResult(3);
        this.activity.finish();
    }
}
