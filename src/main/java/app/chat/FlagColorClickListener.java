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
        controller.clearButton.setVisibility(View.INVISIBLE);
        controller.selectedFlag = 2;
        controller.selectedIndex = -1;
        controller.leftButton.setBackgroundResource(R.drawable.f_left);
        controller.centerButton.setBackgroundResource(R.drawable.f_med);
        controller.rightButton.setBackgroundResource(R.drawable.flagg_right_full);
        controller.leftButton.setTextColor(0xff0cb24c);
        controller.centerButton.setTextColor(0xff0cb24c);
        controller.rightButton.setTextColor(0xffffffff);
        FlagSelector.applyFilter(controller);
    }
}
