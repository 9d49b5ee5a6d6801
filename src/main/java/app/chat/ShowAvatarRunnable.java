package app.chat;

/**
 * Shows the avatar generated from the display name when the sign-in restored no photo; the photo
 * stays pending, so the name field may still replace the avatar.
 */
final class ShowAvatarRunnable implements Runnable {
    private LoginActivity.SignInTask task;

    ShowAvatarRunnable(LoginActivity.SignInTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // This sets a view, so it must run on the UI thread. Pending lets a later name edit redraw
        // the avatar.
        this.task.outer.photoPending = true;
        this.task.outer.photoView.setImageBitmap(this.task.outer.profileBitmap);
    }
}
