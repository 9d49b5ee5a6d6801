package app.chat;

/**
 * Leaves the group from the groups tab, as the member chose in the confirmation dialog.
 * The first choice keeps the messages (the group is only marked inactive), the second erases
 * them with the group.
 */
final class MemberGroupDialogListener implements DeleteMessageDialog.DeleteListener {
    private GroupRowListener host;
    private GroupInfo group;

    MemberGroupDialogListener(GroupRowListener host, GroupInfo group) {
        this.host = host;
        this.group = group;
    }

    @Override
    public final void onDeleteLocal() {
        // Mode 0 keeps the messages and only marks the group inactive.
        host.fragment.new ExitGroupTask(0, group).execute(new Void[0]);
    }

    @Override
    public final void onDeleteAll() {
        // Mode 1 erases the messages along with the group.
        host.fragment.new ExitGroupTask(1, group).execute(new Void[0]);
    }
}
