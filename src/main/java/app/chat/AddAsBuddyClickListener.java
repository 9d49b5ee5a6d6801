/*
 * Click handler bound to one row of a GroupMemberAdapter: a click passes that row's position to
 * the adapter's listener as an add-as-buddy request.
 */
package app.chat;

import android.view.View;

final class AddAsBuddyClickListener implements View.OnClickListener {
    private GroupMemberAdapter adapter;
    private int position;

    AddAsBuddyClickListener(GroupMemberAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // With no listener registered the click is dropped.
        if (this.adapter.listener != null) {
            this.adapter.listener.onAddAsBuddy(this.position);
        }
    }
}
