package app.chat;

import android.view.View;

/**
 * The delete-on-this-device button: reports the choice to the listener, then closes the dialog.
 */
final class DeleteLocalClickListener implements View.OnClickListener {
    private DeleteMessageDialog dialog;

    DeleteLocalClickListener(DeleteMessageDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Reports before closing; dismiss rather than cancel, so no cancel listener runs.
     */
    public final void onClick(View v) {
        this.dialog.listener.onDeleteLocal();
        this.dialog.dismiss();
    }
}
