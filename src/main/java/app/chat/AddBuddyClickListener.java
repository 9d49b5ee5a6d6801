package app.chat;

import android.view.View;

/**
 * The buddies tab's add button: opens the menu of ways to add a buddy (AddBuddyDialog), whose
 * buttons start their screens for a result that comes back to the tab.
 */
final class AddBuddyClickListener implements View.OnClickListener {
    final BuddiesFragment fragment;

    AddBuddyClickListener(BuddiesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // A new menu is built on each click. The holder lets its buttons reach this listener and,
        // through it, the tab.
        AddBuddyDialog dialog = new AddBuddyDialog(fragment.activity);
        dialog.holder = new AddBuddyDialog.OpenerHolder(this);
        dialog.show();
    }
}
