package app.chat;

/**
 * Progress of one media upload (MediaStoreClient.upload): the encrypted size first, then the bytes sent
 * so far.
 */
interface ProgressListener extends MediaStoreClient.ProgressCallback {
    /**
     * The defaults do nothing, so an implementer overrides only what it shows.
     */
    default void onStarted(int size) {
    }

    default void onMaxProgress(int maxProgress) {
    }
}
