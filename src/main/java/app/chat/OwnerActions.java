package app.chat;

/**
 * Member rows of the group profile as the owner sees them: the minus button takes the member out
 * of the group (sent when the owner saves), the add button adds a member who is no buddy yet as a
 * buddy.
 */
final class OwnerActions implements GroupMemberAdapter.MemberActionListener {
    private GroupProfileActivity activity;

    OwnerActions(GroupProfileActivity activity) {
        this.activity = activity;
    }

    /** The row's minus button (RemoveMemberClickListener). */
    @Override
    public final void onRemoveMember(int position) {
        // A position past the end of the list is ignored rather than throwing.
        if (position < activity.members.size()) {
            // The member moves to removedMembers; nothing is sent until the owner saves.
            activity.removedMembers.add(activity.members.remove(position));
            activity.membersAdapter.members = activity.members;
            activity.membersAdapter.notifyDataSetChanged();
            // Removing a row changes the list's height, so the height is computed again.
            activity.updateListHeight();
        }
    }

    /** The row's add button (AddAsBuddyClickListener). */
    @Override
    public final void onAddAsBuddy(int position) {
        activity.addMemberAsBuddy(position);
    }
}
