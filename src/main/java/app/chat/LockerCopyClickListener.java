package app.chat;

import android.view.View;

/**
 * The locker menu's copy button: copies the selected text.
 */
final class LockerCopyClickListener implements View.OnClickListener {

    private LockerFragment owner;

    LockerCopyClickListener ( LockerFragment parent ){
        owner = parent;
    }

    @Override
    public void onClick(View view) {
        // LockerFragment.copySelectedMessage does the copying, schedules the alarm and closes the
        // menu.
        LockerFragment.copySelectedMessage(owner);
    }
}
