/*
 * Opens the group creation screen from the group list's add button, asking for a result under
 * request code 4200 so the list can reload.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

final class AddGroupClickListener implements View.OnClickListener {
    private GroupListFragment fragment;

    AddGroupClickListener(GroupListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.startForResult(new Intent(this.fragment.context, GroupActivity.class), 4200);
    }
}
