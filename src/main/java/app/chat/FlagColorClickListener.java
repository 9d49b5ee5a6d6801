package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class FlagColorClickListener implements View.OnClickListener
{
    private FlagSelector controller;

    FlagColorClickListener(FlagSelector flagSelector)
    {
        controller = flagSelector;
    }

    @Override
    public final void onClick(View v)
    {
        controller.flagPanel.setVisibility(View.INVISIBLE);
        controller.selectedFlag = 2;
        controller.selectedIndex = -1;
        controller.leftFlag.setBackgroundResource(R.drawable.f_left);
        controller.middleFlag.setBackgroundResource(R.drawable.f_med);
        controller.rightFlag.setBackgroundResource(R.drawable.flagg_right_full);
        controller.leftFlag.setTextColor(0xff0cb24c);
        controller.middleFlag.setTextColor(0xff0cb24c);
        controller.rightFlag.setTextColor(0xffffffff);
        controller.callBack();
    }
}
