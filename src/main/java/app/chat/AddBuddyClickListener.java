package app.chat;

import android.view.View;

/**
 * The buddies tab's add button: opens the menu of ways to add a buddy (ContextMenuDialog), whose
 * buttons start their screens for a result that comes back to the tab.
 */
final class AddBuddyClickListener implements View.OnClickListener {
    final BuddiesFragment fragment;

    AddBuddyClickListener(BuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ContextMenuDialog dialog = new ContextMenuDialog(fragment.activity);
        dialog.holder = new ContextMenuDialog.ContextMenuHolder(this);
        dialog.show();
    }
}
