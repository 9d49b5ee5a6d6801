/*
 * Handles the two choices of the login screen's photo chooser by starting an activity for a
 * result. Request 101 opens the camera with its output set to a fixed file on external storage.
 * Request 100 opens a chooser for local images. The camera path and its file Uri are stored on the
 * host before the camera starts.
 */
package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

final class LoginPhotoChoiceListener implements PhotoChooserDialog.OnChoiceListener {
    private LoginActivity host;

    LoginPhotoChoiceListener(LoginActivity host) {
        this.host = host;
    }

    @Override
    public final void onTakePhoto() {
        File file;
        Intent takePictureIntent;
        // Every capture uses the same profile.png path in the external storage root.
        host.cameraPhotoPath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.png";
        file = new File(host.cameraPhotoPath);
        host.photoUri = Uri.fromFile(file);
        takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        takePictureIntent.putExtra("output", host.photoUri);
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        host.startActivityForResult(takePictureIntent, 101);
    }

    @Override
    public final void onPickPhoto() {
        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        // LOCAL_ONLY limits the results to content already on the device.
        pickPhoto.putExtra("android.intent.extra.LOCAL_ONLY", true);
        pickPhoto.setAction("android.intent.action.GET_CONTENT");
        host.startActivityForResult(
                Intent.createChooser(pickPhoto, "Select Picture"), 100);
    }
}
