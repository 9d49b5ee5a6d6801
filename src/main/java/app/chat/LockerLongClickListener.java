package app.chat;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long press on a locker entry opens the copy / forward / delete menu for it; a tap on the cover
 * around the menu closes it.
 */
final class LockerLongClickListener implements AdapterView.OnItemLongClickListener, View.OnClickListener {
    private LockerFragment fragment;

    LockerLongClickListener(LockerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Date headers (kind 3) have no menu.
        if (position < fragment.messages.size() && fragment.messages.get(position).kind == 1) {
            // Copy, forward and delete all act on selectedIndex.
            fragment.selectedIndex = position;
            fragment.animationHelper.show(fragment.menuView);
            fragment.menuCover.setVisibility(View.VISIBLE);
            // The cover takes taps outside the menu and closes it through onClick below.
            fragment.menuCover.setOnClickListener(this);
        }
        // Returning true consumes the press, so a long press never also fires a tap, even on a
        // date header.
        return true;
    }

    @Override
    public final void onClick(View cover) {
        fragment.animationHelper.hide(fragment.menuView);
        fragment.menuCover.setVisibility(View.INVISIBLE);
    }
}
