/*
 * Long-press handler for the flagged list. For entries of kind 0 or 1 it opens the fragment's
 * action menu and records the pressed position in selectedIndex.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FlaggedLongClickListener implements AdapterView.OnItemLongClickListener {
    private FlaggedFragment host;

    FlaggedLongClickListener(FlaggedFragment fragment) {
        this.host = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Both kinds take the same steps. Entries of any other kind leave the menu closed and the
        // selection unchanged, yet the press is still consumed.
        if (this.host.entries.get(position).kind == 0) {
            this.host.menuVisible = true;
            this.host.menuAnimator.show(this.host.menuContent);
            this.host.menuCover.setVisibility(View.VISIBLE);
            this.host.selectedIndex = position;
        } else if (this.host.entries.get(position).kind == 1) {
            this.host.menuVisible = true;
            this.host.menuAnimator.show(this.host.menuContent);
            this.host.menuCover.setVisibility(View.VISIBLE);
            this.host.selectedIndex = position;
        }
        return true;
    }
}
