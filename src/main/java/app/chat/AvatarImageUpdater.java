package app.chat;

/**
 * Applies the most recent pending avatar bitmap to the photo view; it runs on the main thread.
 */
final class AvatarImageUpdater implements Runnable {

    private AvatarNameWatcher localWatcher;

    AvatarImageUpdater(AvatarNameWatcher qrTextWatcher) {
        this.localWatcher = qrTextWatcher;
    }

    public final void run() {
        this.localWatcher.panel.photoView.setImageBitmap(this.localWatcher.panel.pendingBitmap);
    }
}
