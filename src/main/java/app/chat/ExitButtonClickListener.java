package app.chat;

import android.view.View;

/**
 * The row's Exit (or, for the owner, Delete) button: asks the host to confirm leaving or deleting
 * the group at the position fixed at construction.
 */
final class ExitButtonClickListener implements View.OnClickListener {
    private GroupListAdapter owner;
    private int position;

    ExitButtonClickListener(GroupListAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // Without a host the tap does nothing; position is the one bound with the row.
        if (owner.host != null) {
            owner.host.onGroupExit(position);
        }
    }
}
