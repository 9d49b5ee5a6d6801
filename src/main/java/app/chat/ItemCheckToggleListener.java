/*
 * Toggles the picked flag of the clicked row's buddy in a group-select dialog and refreshes the
 * adapter so the row redraws; SelectionConfirmListener later reads these flags.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class ItemCheckToggleListener implements AdapterView.OnItemClickListener {

    private GroupSelectDialog dialog;

    ItemCheckToggleListener (GroupSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // sanity check
        if (this.dialog.adapter.members.size() > position) {
            if (this.dialog.adapter.members.get(position) != null) {
                Contact buddy = (Contact) this.dialog.adapter.members.get(position);
                // A click marks or unmarks the buddy.
                if (buddy.picked) {
                    buddy.picked = false;
                } else {
                    buddy.picked = true;
                }
                this.dialog.adapter.notifyDataSetChanged();
            }
        }
    }
}
