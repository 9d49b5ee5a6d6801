package app.chat;

import android.os.AsyncTask;

/**
 * Joins a group contact when XmppManager dispatches it. isReady reports a run in progress, and
 * isFinished reports success.
 */
public final class GroupJoiner implements XmppManager.Dispatchable {

    private Boolean running = false;
    private Boolean joined = false;

    private Contact conversation;
    private Boolean registered = false;

    public GroupJoiner(Contact groupContact) {
        conversation = groupContact;
    }

    @Override
    public final Boolean isReady() {
        return running;
    }

    @Override
    public final Boolean isFinished() {
        return joined;
    }

    @Override
    public final void run() {
        running = true;
        if (!joined) {
            String groupJid = conversation.username + "@" + PQChatStorage.Singleton().ˈ();

            // joined becomes true only when this call returns true. Otherwise a later dispatch
            // runs the join again.
            registered = XmppManager.removeContact(groupJid);

            if (registered) {
                ContactLookup.markRegistered(conversation, true);
                ContactSyncTask contactUpdate = new ContactSyncTask(groupJid);
                // The sync runs on the shared thread pool so this run() is not blocked.
                contactUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                joined = true;
            }
            // The public key file is deleted on every unjoined run, whether or not the join
            // succeeded.
            conversation.deletePublicKeyFile();
        }

        running = false;
    }

}
