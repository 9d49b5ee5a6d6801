package app.chat;

/**
 * Deletes the group from the groups tab, as its owner chose in the confirmation dialog.
 * The first choice keeps the messages (the group is only marked inactive), the second erases
 * them with the group.
 */
final class OwnerGroupDialogListener implements DeleteMessageDialog.DeleteListener {
    private GroupRowListener host;
    private GroupInfo group;

    OwnerGroupDialogListener(GroupRowListener host, GroupInfo group) {
        this.host = host;
        this.group = group;
    }

    @Override
    public final void onDeleteLocal() {
        // Mode 0 keeps the messages and marks the group inactive.
        host.fragment.new DeleteGroupTask(0, group).execute(new Void[0]);
    }

    @Override
    public final void onDeleteAll() {
        // Mode 1 erases the messages along with the group. A new task is made each time, because
        // an AsyncTask runs only once.
        host.fragment.new DeleteGroupTask(1, group).execute(new Void[0]);
    }
}
