package app.chat;

import android.view.View;

import java.util.ArrayList;

final class SelectionConfirmListener implements View.OnClickListener {

    private GroupSelectDialog dialog;

    SelectionConfirmListener (GroupSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // populate list of users
        ArrayList<String> buddies = new ArrayList<String>();
        // Here the picked flag marks a selected row; selected usernames are collected and the
        // flag is cleared so the list starts unselected next time.
        for (int i=0; i<this.dialog.adapter.members.size(); i++) {
            Contact member = (Contact) this.dialog.adapter.members.get(i);
            if (member.picked) {
                buddies.add(member.username);
                member.picked = false;
            }
        }

        // callback on confirmed list of users
        if (this.dialog.callback != null) {
            // The callback may receive an empty list when nothing was selected.
            this.dialog.callback.onSelected(buddies);
        }

        // close the dialog
        this.dialog.dismiss();
    }
}
