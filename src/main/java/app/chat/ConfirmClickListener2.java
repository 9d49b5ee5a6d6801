package app.chat;

import android.view.View;

/**
 * Confirm button: reports the positive choice to the listener, then closes the dialog.
 */
final class ConfirmClickListener2 implements View.OnClickListener {
    private DeleteMessageDialog localDialog;

    ConfirmClickListener2(DeleteMessageDialog deleteMessageDialog) {
        this.localDialog = deleteMessageDialog;
    }

    public final void onClick(View v) {
        this.localDialog.listener.onDeleteLocal();
        this.localDialog.dismiss();
    }
}
