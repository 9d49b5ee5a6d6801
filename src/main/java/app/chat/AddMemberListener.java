package app.chat;

import java.util.ArrayList;

/**
 * Puts the buddies picked on the group profile in its member list, marked for invitation: the
 * owner's save sends them the invitations.
 */
final class AddMemberListener implements GroupSelectDialog.SelectionCallback {
    private GroupProfileActivity activity;

    AddMemberListener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelected(ArrayList<String> logins) {
        for (int i = 0; i < logins.size(); i++) {
            // Each new member joins the list before the next login is checked, so a login picked
            // twice is added once.
            GroupMember member = newMember(activity.members, logins.get(i));
            if (member != null) {
                member.invite = true;
                activity.members.add(member);
            }
        }
        // The adapter is pointed at the same list again before it is told to redraw.
        activity.membersAdapter.members = activity.members;
        activity.membersAdapter.notifyDataSetChanged();
        // Rows were added, so the list's height is recomputed after the redraw.
        activity.updateListHeight();
    }

    /** A member entry for the buddy, or null when the list has that login already. */
    static GroupMember newMember(ArrayList<GroupMember> members, String login) {
        for (int i = 0; i < members.size(); i++) {
            // Logins match ignoring case. A member with no jid never matches.
            if (members.get(i).jid != null && members.get(i).jid.compareToIgnoreCase(login) == 0) {
                return null;
            }
        }
        GroupMember member = new GroupMember(login);
        Contact contact = ContactLookup.find(login);
        // An unknown login still gets an entry, with no display name or avatar.
        if (contact != null) {
            member.displayName = contact.nickname;
            member.avatar = contact.avatar;
        }
        return member;
    }
}
