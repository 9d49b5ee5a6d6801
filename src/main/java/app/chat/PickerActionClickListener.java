/*
 * Runs the picker dialog's action callback and then closes the dialog.
 */
package app.chat;

import android.view.View;

final class PickerActionClickListener implements View.OnClickListener
{
    private BuddyPickerDialog dialog;

    PickerActionClickListener(BuddyPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        // With no listener set, the click is ignored and the dialog stays open.
        if (dialog.listener != null)
        {
            dialog.listener.onActionPerformed();
            dialog.dismiss();
        }
    }
}
