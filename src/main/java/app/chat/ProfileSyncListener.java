package app.chat;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows the stored profile photo on the profile screen once ProfilePhotoLoader has decrypted it.
 */
final class ProfileSyncListener implements ProfilePhotoLoader.OnPhotoLoadedListener {
    private ProfileActivity activity;

    ProfileSyncListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPhotoLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            activity.photoView.setImageBitmap(bitmap);
        }
        activity.loadingView.setVisibility(View.INVISIBLE);
    }
}
