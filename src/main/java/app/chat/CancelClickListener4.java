package app.chat;

import android.view.View;

/**
 * Cancel button: tells the listener about the negative choice before closing the dialog.
 */
final class CancelClickListener4 implements View.OnClickListener {
    private DeleteMessageDialog localDialog;

    CancelClickListener4(DeleteMessageDialog deleteMessageDialog) {
        this.localDialog = deleteMessageDialog;
    }

    public final void onClick(View v) {
        this.localDialog.listener.onDeleteAll();
        this.localDialog.dismiss();
    }
}
