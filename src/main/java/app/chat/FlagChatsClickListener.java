/*
 * Selects the one-to-one chats filter (1), so applyFilter keeps only entries without a group id.
 * The chats segment gets the filled middle background and white text, and its neighbours get the
 * unchosen look.
 */
package app.chat;

import android.view.View;

import com.vallerio.pqchat.R;

final class FlagChatsClickListener implements View.OnClickListener {
    private FlaggedFragment owner;

    FlagChatsClickListener(FlaggedFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(final View v) {
        owner.emptyView.setVisibility(View.INVISIBLE);
        owner.filter = 1;
        owner.selectedIndex = -1;
        owner.allButton.setBackgroundResource(R.drawable.f_left);
        owner.chatsButton.setBackgroundResource(R.drawable.flagg_medium_full);
        owner.groupsButton.setBackgroundResource(R.drawable.f_right);
        owner.allButton.setTextColor(0xFF0CB24C);
        owner.chatsButton.setTextColor(0xFFFFFFFF);
        owner.groupsButton.setTextColor(0xFF0CB24C);

        // applyFilter shows emptyView again if no flagged chat message is left.
        FlaggedFragment.applyFilter(owner);
    }
}
