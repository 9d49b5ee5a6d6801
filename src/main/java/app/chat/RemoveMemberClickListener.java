package app.chat;

import android.view.View;

/**
 * Passes a fixed row position to the adapter's button callback, if one is set.
 */
final class RemoveMemberClickListener implements View.OnClickListener {
    private GroupMemberAdapter owner;
    private int position;

    RemoveMemberClickListener(GroupMemberAdapter groupMemberAdapter, int i) {
        this.owner = groupMemberAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        // The listener is read on every click, so one set later still receives it.
        if (this.owner.listener != null) {
            this.owner.listener.onRemoveMember(this.position);
        }
    }
}
