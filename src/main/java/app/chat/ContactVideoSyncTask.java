package app.chat;

import android.os.AsyncTask;

/**
 * Fetches a buddy's verification data (ContactSyncTask), then the buddy's video
 * (Contact.MediaDownloadTask); run when a buddy request is accepted and when a buddy's auth request
 * arrives (AuthKeyRequestListener).
 */
final class ContactVideoSyncTask extends ContactSyncTask {

    ContactVideoSyncTask(String username) {
        super(username);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The contact is looked up again because it may have been removed during the sync. Without
        // both a shared key and a video hash, nothing is downloaded.
        Contact contact = ContactLookup.findContact(username);
        if (contact != null && contact.sharedKey != null && contact.avatarHash != null) {
            contact.new MediaDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
