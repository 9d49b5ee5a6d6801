/*
 * Redraws a name-based avatar on each edit of the profile's user name field, but only while the
 * activity's showPhotoPrompt flag is set. The new bitmap is placed in the activity's pendingBitmap
 * field, and a posted AvatarImageUpdater shows it on the main thread.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

final class AvatarNameWatcher implements TextWatcher {

    final ProfileActivity activity;

    AvatarNameWatcher(ProfileActivity activity) {
        this.activity = activity;
    }

    public final void afterTextChanged(Editable s) {
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.activity.showPhotoPrompt) {
            final String name = this.activity.userNameField.getText().toString();
            this.activity.pendingBitmap = AppUtils.createAvatar(name);
            new Handler(Looper.getMainLooper()).post(new AvatarImageUpdater(this));
        }
    }
}
