package app.chat;

import android.view.View;

final class CancelClickListener2 implements View.OnClickListener
{
    private BuddyAlertDialog dialog;


    CancelClickListener2(BuddyAlertDialog buddyAlertDialog)
    {
        dialog = buddyAlertDialog;
    }

    @Override
    public final void onClick(View v)
    {
        dialog.cancel();
    }
}
