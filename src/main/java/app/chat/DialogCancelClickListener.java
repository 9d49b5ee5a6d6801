/*
 * Click listener that cancels the dialog it was built with, so any cancel listener set on that
 * dialog runs as well.
 */
package app.chat;

import android.app.Dialog;
import android.view.View;

final class DialogCancelClickListener implements View.OnClickListener
{
    private Dialog dialog;


    DialogCancelClickListener(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        dialog.cancel();
    }
}
