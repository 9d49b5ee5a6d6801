package app.chat;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has an exported image of a one-to-one chat scanned so the gallery shows it (GroupAlbumScanClient
 * does the same for the group chat).
 */
final class AlbumScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private ConversationActivity holder;
    private String path;

    AlbumScanClient(ConversationActivity holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        holder.mediaScanner.scanFile(path, null);
    }

    @Override
    public final void onScanCompleted(String uri, Uri contentUri) {
        // One file per connection: the connection closes as soon as that scan completes.
        holder.mediaScanner.disconnect();
    }
}
