package app.chat;

/**
 * Passes finished media capture results to the locker's media queue.
 */
final class LockerMediaListener implements MediaCapture.Listener {

    private LockerFragment locker;

    LockerMediaListener( LockerFragment parent ) {
        locker = parent;
    }

    @Override
    public void onError(int errorCode, String message) {
    }

    @Override
    public void onImageDone(CacheEntry file) {
        if (file != null) {
            locker.addMediaToQueue(file);
        }
    }

    @Override
    public void onFileSent(CacheEntry file) {
        if (file != null) {
            // mediaType -2 marks a finished send, whose matching message is removed rather than
            // queued.
            if (file.mediaType == -2) {

                int found = -1;
                // Server ids are matched ignoring case; when several match, the last one is removed.
                for (int i = 0; i < locker.messages.size(); i++) {
                    // Entries with no serverId, such as texts, are skipped. The result's serverId
                    // must not be null, or compareToIgnoreCase throws.
                    if (locker.messages.get(i).serverId != null && locker.messages.get(i).serverId.compareToIgnoreCase(file.serverId) == 0) {
                        found = i;
                    }
                }
                if (found > -1) {
                    locker.messages.remove(found);
                    // notifyDataSetChanged is called directly, not posted to the handler, so this
                    // callback has to arrive on the UI thread.
                    locker.adapter.notifyDataSetChanged();
                }
            } else {
                locker.addMediaToQueue(file);
            }
        }
    }

    @Override
    public void onVideoReady(CacheEntry file) {
        // Unlike the other callbacks, these pass null through to addMediaToQueue.
        locker.addMediaToQueue(file);
    }

    @Override
    public void onUploadDone(CacheEntry file) {
        locker.addMediaToQueue(file);
    }
}
