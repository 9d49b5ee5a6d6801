/*
 * Runs on the main thread and puts the bitmap that AvatarNameWatcher last stored in the profile
 * activity's pendingBitmap into its photo view.
 */
package app.chat;

final class AvatarImageUpdater implements Runnable {

    private AvatarNameWatcher watcher;

    AvatarImageUpdater(AvatarNameWatcher watcher) {
        this.watcher = watcher;
    }

    public final void run() {
        this.watcher.activity.photoView.setImageBitmap(this.watcher.activity.pendingBitmap);
    }
}
