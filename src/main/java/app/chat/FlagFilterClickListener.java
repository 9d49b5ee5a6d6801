package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class FlagFilterClickListener implements View.OnClickListener {
    private FlagSelector owner;

    FlagFilterClickListener(FlagSelector selector) {
        owner = selector;
    }

    @Override
    public final void onClick(final View v) {
        owner.clearButton.setVisibility(View.INVISIBLE);
        owner.selectedFlag = 1;
        owner.selectedIndex = -1;
        owner.leftButton.setBackgroundResource(R.drawable.f_left);
        owner.centerButton.setBackgroundResource(R.drawable.flagg_medium_full);
        owner.rightButton.setBackgroundResource(R.drawable.f_right);
        owner.leftButton.setTextColor(0xFF0CB24C);
        owner.centerButton.setTextColor(0xFFFFFFFF);
        owner.rightButton.setTextColor(0xFF0CB24C);

        FlagSelector.applyFilter(owner);
    }
}
