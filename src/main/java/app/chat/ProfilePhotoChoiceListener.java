/*
 * Turns the two answers of PhotoChooserDialog into activity requests started from ProfileActivity,
 * each with its own request code so the result handler can tell them apart.
 */
package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The profile screen's photo choice: the camera writes profile.png on external storage (result
 * 101), the gallery pick comes back as 100; ProfileActivity.onActivityResult crops either one.
 */
final class ProfilePhotoChoiceListener implements PhotoChooserDialog.OnChoiceListener {
    private final ProfileActivity host;

    ProfilePhotoChoiceListener(ProfileActivity host) {
        this.host = host;
    }

    @Override
    public final void onTakePhoto() {
        // A fixed path at the root of external storage, so every capture overwrites the same file.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.png");
        Intent takePicture = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the standard image-capture extra: the camera writes the full picture to this
        // file instead of returning a thumbnail.
        takePicture.putExtra("output", Uri.fromFile(file));
        takePicture.putExtra("android.intent.extras.CAMERA_FACING", 1);
        host.startActivityForResult(takePicture, 101);
    }

    @Override
    public final void onPickPhoto() {
        Intent pickPhoto = new Intent("android.intent.action.GET_CONTENT");
        pickPhoto.setType("image/*");
        // Limits the picker to content already on the device.
        pickPhoto.putExtra("android.intent.extra.LOCAL_ONLY", true);
        host.startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), 100);
    }
}
