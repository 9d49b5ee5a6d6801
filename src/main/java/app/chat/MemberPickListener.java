package app.chat;

import java.util.ArrayList;

/**
 * Puts the buddies picked for a new group in its member list (each one once).
 */
final class MemberPickListener implements GroupSelectDialog.SelectionCallback {
    private GroupActivity activity;

    MemberPickListener(GroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelected(ArrayList<String> logins) {
        for (int i = 0; i < logins.size(); i++) {
            // A null result is skipped. Because members grows inside the loop, a login repeated in
            // logins is checked against its own earlier add.
            GroupMember member = AddMemberListener.newMember(activity.members, logins.get(i));
            if (member != null) {
                activity.members.add(member);
            }
        }
        // The adapter gets the list before the notify, then the list's height is fitted to the new
        // count.
        activity.membersAdapter.members = activity.members;
        activity.membersAdapter.notifyDataSetChanged();
        activity.resizeMembersList();
    }
}
