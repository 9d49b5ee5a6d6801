package app.chat;

import android.view.View;

/**
 * The delete-for-all button: reports the choice to the listener, then closes the dialog.
 */
final class DeleteAllClickListener implements View.OnClickListener {
    private DeleteMessageDialog dialog;

    DeleteAllClickListener(DeleteMessageDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Reports before closing; dismiss rather than cancel, so no cancel listener runs.
     */
    public final void onClick(View v) {
        this.dialog.listener.onDeleteAll();
        this.dialog.dismiss();
    }
}
