package app.chat;

/**
 * Index 0 on DeleteGroupTask means delete locally only, 1 means delete for everyone, matching the two
 * dialog choices.
 */
final class DeleteGroupListener implements DeleteMessageDialog.DeleteListener {
    private GroupProfileActivity host;

    DeleteGroupListener(GroupProfileActivity host) {
        this.host = host;
    }

    @Override
    public final void onDeleteLocal() {
        // A new task for each choice, since an AsyncTask instance can be executed only once.
        host.new DeleteGroupTask(0).execute(new Void[0]);
    }

    @Override
    public final void onDeleteAll() {
        host.new DeleteGroupTask(1).execute(new Void[0]);
    }
}
