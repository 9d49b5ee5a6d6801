/*
 * When run, shows the login host's current profile bitmap in its photo view; NameWatcher posts it
 * to the main thread.
 */
package app.chat;

final class AvatarUpdateRunnable implements Runnable {
    private NameWatcher watcher;

    AvatarUpdateRunnable(NameWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void run() {
        watcher.host.photoView.setImageBitmap(watcher.host.profileBitmap);
    }
}
