package app.chat;

import android.os.AsyncTask;

/**
 * Removes a buddy, or declines a buddy request, when XmppManager dispatches it: the user is taken
 * off the roster (XmppManager.removeContact), the contact leaves the list and ContactSyncTask
 * erases the local copy of its video.
 * isRunning reports a run in progress, and isFinished reports success.
 */
public final class ContactRemover implements XmppManager.Dispatchable {

    /**
     * Boxed Booleans match the Dispatchable return types. Both start false, so a new remover
     * reports neither running nor finished.
     */
    private Boolean running = false;
    private Boolean removed = false;

    private Contact contact;
    private Boolean sent = false;

    public ContactRemover(Contact contact) {
        this.contact = contact;
    }

    @Override
    public final Boolean isRunning() {
        return running;
    }

    @Override
    public final Boolean isFinished() {
        return removed;
    }

    @Override
    public final void run() {
        running = true;
        // Once a run has succeeded, later dispatches skip the removal and only toggle running.
        if (!removed) {
            String jid = contact.username + "@" + PQChatStorage.Singleton().ˈ();

            // removed becomes true only when this call returns true. Otherwise a later dispatch
            // runs the removal again.
            sent = XmppManager.removeContact(jid);

            if (sent) {
                ContactLookup.markRegistered(contact, true);
                // The full jid is passed. ContactSyncTask reduces it to the bare name itself.
                ContactSyncTask contactUpdate = new ContactSyncTask(jid);
                // The sync runs on the shared thread pool so this run() is not blocked.
                contactUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                removed = true;
            }
            // The public key file is deleted on every run before the removal is done, whether or
            // not this one succeeded.
            contact.deletePublicKeyFile();
        }

        running = false;
    }

}
