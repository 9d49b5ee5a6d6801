package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Regenerates the avatar as the user name changes, but only while the photo prompt is shown.
 */
final class AvatarNameWatcher implements TextWatcher {

    final ProfileActivity panel;

    AvatarNameWatcher(ProfileActivity profileActivity) {
        this.panel = profileActivity;
    }

    public final void afterTextChanged(Editable s) {
    }

    public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        if (this.panel.showPhotoPrompt) {
            final String editable = this.panel.userNameField.getText().toString();
            // The bitmap is built on the calling thread and handed to the main looper, which
            // applies it to the view.
            this.panel.pendingBitmap = AppUtils.createAvatar(editable);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new AvatarImageUpdater(this));
        }
    }
}
