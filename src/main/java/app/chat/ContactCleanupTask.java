package app.chat;

import android.os.AsyncTask;

import com.vallerio.pqchat.PQChat;

import java.io.File;

/**
 * Erases what is kept on the device for a buddy who left (unsubscribed): the photo taken from the
 * vCard and the verification video. The buddy's messages stay.
 */
final class ContactCleanupTask extends AsyncTask<Object, Object, Object> {
    private final String username;

    ContactCleanupTask(String username) {
        this.username = username;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The name is used in paths only if ContactSyncTask.isFileName accepts it with ".mp4"
        // appended; a null or rejected name erases nothing.
        if (username == null || !ContactSyncTask.isFileName(username + ".mp4")) {
            return null;
        }
        // The photo is the file named after the user in the app's files directory.
        AppUtils.eraseFile(new File(PQChat.getContext().getFilesDir(), username));
        File video = AppUtils.getStorageFile(AppUtils.authVideoType, username + ".mp4");
        // getStorageFile can return null; then there is no video to erase.
        if (video != null) {
            AppUtils.eraseFile(video);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread once the files are gone, so the list can redraw without the
        // photo.
        ContactLookup.notifyChanged();
    }
}
