package app.chat;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener2 implements View.OnClickListener
{
    private Dialog dialog;


    CancelClickListener2(Dialog buddyAlertDialog)
    {
        dialog = buddyAlertDialog;
    }

    @Override
    public final void onClick(View v)
    {
        dialog.cancel();
    }
}
