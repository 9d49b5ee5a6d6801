package app.chat;

import android.view.View;

/**
 * Passes a fixed row position to the adapter's listener, if one is set.
 */
final class AddAsBuddyClickListener implements View.OnClickListener {
    private GroupMemberAdapter owner;
    private int position;

    AddAsBuddyClickListener(GroupMemberAdapter groupMemberAdapter, int i) {
        this.owner = groupMemberAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        // The listener is read on every click, so one set later still receives it.
        if (this.owner.listener != null) {
            this.owner.listener.onAddAsBuddy(this.position);
        }
    }
}
