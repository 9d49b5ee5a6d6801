package app.chat;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows the stored profile photo on the profile screen once ProfilePhotoLoader has decrypted it.
 */
final class ProfilePhotoLoadedListener implements ProfilePhotoLoader.OnPhotoLoadedListener {
    private ProfileActivity activity;

    ProfilePhotoLoadedListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPhotoLoaded(Bitmap bitmap) {
        // A null bitmap leaves the current image; the loading view hides either way.
        if (bitmap != null) {
            activity.photoView.setImageBitmap(bitmap);
        }
        activity.loadingView.setVisibility(View.INVISIBLE);
    }
}
