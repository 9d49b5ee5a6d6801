package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

/**
 * The flagged tab's first filter: every flagged message.
 */
final class FlagAllClickListener implements View.OnClickListener {
    private FlagSelector owner;

    FlagAllClickListener(FlagSelector selector) {
        owner = selector;
    }

    @Override
    public final void onClick(View v) {
        owner.clearButton.setVisibility(View.INVISIBLE);
        owner.selectedFlag = 0;
        owner.selectedIndex = -1;
        owner.leftButton.setBackgroundResource(R.drawable.flagg_left_full);
        owner.centerButton.setBackgroundResource(R.drawable.f_med);
        owner.rightButton.setBackgroundResource(R.drawable.f_right);
        owner.leftButton.setTextColor(0xFFFFFFFF);
        owner.centerButton.setTextColor(0xFF0CB24C);
        owner.rightButton.setTextColor(0xFF0CB24C);

        FlagSelector.applyFilter(owner);
    }
}
