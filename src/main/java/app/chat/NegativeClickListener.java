package app.chat;

import android.view.View;

/**
 * Negative button: reports the choice to the listener, then closes the dialog.
 */
final class NegativeClickListener implements View.OnClickListener {
    private DeleteMessageDialog localDialog;

    NegativeClickListener(DeleteMessageDialog deleteMessageDialog) {
        this.localDialog = deleteMessageDialog;
    }

    public final void onClick(View v) {
        this.localDialog.listener.onDeleteAll();
        this.localDialog.dismiss();
    }
}
