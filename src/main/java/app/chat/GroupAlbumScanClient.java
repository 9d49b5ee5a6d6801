/*
 * Asks the media scanner to scan one file path once the host's scanner connection is ready, and
 * disconnects when that scan completes. Both calls go through the host's mediaScanner field, so
 * that field must be set before the connection reports ready.
 */
package app.chat;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class GroupAlbumScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private GroupConversationActivity holder;
    private String path;

    GroupAlbumScanClient(GroupConversationActivity holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    @Override
    public final void onMediaScannerConnected() {
        holder.mediaScanner.scanFile(path, null);
    }

    @Override
    public final void onScanCompleted(String uri, Uri contentUri) {
        holder.mediaScanner.disconnect();
    }
}
