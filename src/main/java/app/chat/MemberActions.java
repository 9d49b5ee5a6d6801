package app.chat;

/**
 * Member rows of the group profile as a member sees them: no one can be taken out (the rows show
 * no minus button), the add button adds a member who is no buddy yet as a buddy.
 */
final class MemberActions implements GroupMemberAdapter.MemberActionListener {
    private GroupProfileActivity activity;

    MemberActions(GroupProfileActivity activity) {
        this.activity = activity;
    }

    /**
     * Left empty, so a member cannot take anyone out of the group.
     */
    @Override
    public final void onRemoveMember(int position) {
    }

    /** The row's add button (AddAsBuddyClickListener). */
    @Override
    public final void onAddAsBuddy(int position) {
        // The position is passed on as given, to the profile activity.
        activity.addMemberAsBuddy(position);
    }
}
