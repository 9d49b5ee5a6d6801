/*
 * Adds the bytes reported by each progress event to a running total and reports the total to an
 * optional callback. It deletes the local file when the total equals the file's length.
 */
package app.chat;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;

import java.io.File;

final class UploadProgressListener implements ProgressListener {
    private MediaStoreClient store;
    private MediaStoreClient.ProgressCallback callback;
    private File file;
    private long bytesTransferred;

    UploadProgressListener(MediaStoreClient store, MediaStoreClient.ProgressCallback callback, File file) {
        this.store = store;
        this.callback = callback;
        this.file = file;
        this.bytesTransferred = 0l;
    }

    @Override
    public final void progressChanged(ProgressEvent event) {
        // Each event carries only the bytes since the last event, which is why the field
        // accumulates them.
        bytesTransferred += event.getBytesTransferred();
        if (this.callback != null) {
            // The callback gets the running byte count, not a percentage.
            this.callback.onProgress((int) bytesTransferred);
        }
        // The local file is removed once all of it has been transferred.
        if (bytesTransferred == file.length()) {
            this.file.delete();
        }
    }
}
