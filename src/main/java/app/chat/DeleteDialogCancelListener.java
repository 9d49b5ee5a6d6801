/*
 * Click handler that cancels the delete-message dialog it was built with, whichever view it is
 * attached to.
 */
package app.chat;

import android.view.View;

final class DeleteDialogCancelListener implements View.OnClickListener{
    private DeleteMessageDialog dialog;

    DeleteDialogCancelListener(DeleteMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.dialog.cancel();
    }
}
