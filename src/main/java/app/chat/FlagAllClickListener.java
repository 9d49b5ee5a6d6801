/*
 * Selects the "all" filter (0) on the flagged tab. It hides the empty line, marks this button as
 * the filled left segment and the other two as unchosen, then rebuilds the shown list;
 * FlaggedFragment also calls it directly to start on this filter.
 */
package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

/**
 * The flagged tab's first filter: every flagged message.
 */
final class FlagAllClickListener implements View.OnClickListener {
    private FlaggedFragment owner;

    FlagAllClickListener(FlaggedFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        owner.emptyView.setVisibility(View.INVISIBLE);
        owner.filter = 0;
        // Positions in entries change with the filter, so the old selection is dropped.
        owner.selectedIndex = -1;
        owner.allButton.setBackgroundResource(R.drawable.flagg_left_full);
        owner.chatsButton.setBackgroundResource(R.drawable.f_med);
        owner.groupsButton.setBackgroundResource(R.drawable.f_right);
        owner.allButton.setTextColor(0xFFFFFFFF);
        owner.chatsButton.setTextColor(0xFF0CB24C);
        owner.groupsButton.setTextColor(0xFF0CB24C);

        FlaggedFragment.applyFilter(owner);
    }
}
