/*
 * Selects the groups filter (2), which keeps only flagged messages with a non-empty group id. It
 * clears the selection, restyles the three segments with the right one filled, and reruns
 * applyFilter.
 */
package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class FlagGroupsClickListener implements View.OnClickListener
{
    private FlaggedFragment controller;

    FlagGroupsClickListener(FlaggedFragment fragment)
    {
        controller = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        // Hidden first so an old empty line never lingers; applyFilter sets it again from the new
        // result.
        controller.emptyView.setVisibility(View.INVISIBLE);
        controller.filter = 2;
        controller.selectedIndex = -1;
        controller.allButton.setBackgroundResource(R.drawable.f_left);
        controller.chatsButton.setBackgroundResource(R.drawable.f_med);
        controller.groupsButton.setBackgroundResource(R.drawable.flagg_right_full);
        controller.allButton.setTextColor(0xff0cb24c);
        controller.chatsButton.setTextColor(0xff0cb24c);
        controller.groupsButton.setTextColor(0xffffffff);
        FlaggedFragment.applyFilter(controller);
    }
}
