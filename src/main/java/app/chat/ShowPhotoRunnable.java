package app.chat;

import android.graphics.Bitmap;

/**
 * Shows the profile photo restored by the sign-in and keeps it as the profile picture (so the
 * name field no longer replaces it with a generated avatar).
 */
final class ShowPhotoRunnable implements Runnable {
    private final LoginActivity.SignInTask task;
    private final Bitmap photo;

    ShowPhotoRunnable(LoginActivity.SignInTask task, Bitmap photo) {
        this.task = task;
        this.photo = photo;
    }

    @Override
    public final void run() {
        LoginActivity activity = task.outer;
        activity.photoPending = false;
        // The uncropped photo is kept as the profile picture; only the displayed copy is made
        // circular.
        activity.profileBitmap = photo;
        activity.photoView.setImageBitmap(AppUtils.makeCircleBitmap(photo, activity));
    }
}
