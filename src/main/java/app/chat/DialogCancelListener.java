package app.chat;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener
{
    private ContextMenuDialog dialog;

    DialogCancelListener(ContextMenuDialog dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View view)
    {
        // Cancels the import dialog, so any cancel listener on it also runs.
        dialog.cancel();
    }
}
