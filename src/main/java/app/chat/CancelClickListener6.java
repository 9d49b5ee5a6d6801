package app.chat;

import android.view.View;

final class CancelClickListener6 implements View.OnClickListener
{
    private ConfirmDialog dialog;

    CancelClickListener6(ConfirmDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
     */
    public final void onClick(View view)
    {
        dialog.cancel();
    }
}
