package app.chat;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener
{
    private AddBuddyDialog dialog;

    DialogCancelListener(AddBuddyDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        // Cancels the add-buddy dialog, so any cancel listener on it also runs.
        dialog.cancel();
    }
}
