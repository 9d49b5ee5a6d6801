/*
 * Cancels the buddy picker, so any cancel listener set on it runs before it is dismissed.
 */
package app.chat;

import android.view.View;

final class PickerCancelClickListener implements View.OnClickListener
{
    private BuddyPickerDialog dialog;

    PickerCancelClickListener(BuddyPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        dialog.cancel();
    }
}
