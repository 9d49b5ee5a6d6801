package app.chat;

/**
 * The group profile's leave dialog: the first choice keeps the group's messages, the second
 * erases them (the conversation gets the choice as "group exit" 0 or 1).
 */
final class ExitGroupListener implements DeleteMessageDialog.DeleteListener {
    private GroupProfileActivity host;

    ExitGroupListener(GroupProfileActivity host) {
        this.host = host;
    }

    @Override
    public final void onDeleteLocal() {
        // A fresh task per choice, since an AsyncTask instance can be executed only once.
        host.new LeaveGroupTask(0).execute(new Void[0]);
    }

    @Override
    public final void onDeleteAll() {
        host.new LeaveGroupTask(1).execute(new Void[0]);
    }
}
