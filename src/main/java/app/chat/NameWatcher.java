/*
 * While the host's photoPending flag is set, each text change rebuilds a generated avatar from the
 * name field and posts AvatarUpdateRunnable to the main looper to show it. The before and after
 * callbacks do nothing.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

final class NameWatcher implements TextWatcher {
    final LoginActivity host;

    NameWatcher(LoginActivity host) {
        this.host = host;
    }

    @Override
    public final void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence cs, int start, int before, int count) {
        if (host.photoPending) {
            String name = host.nameInput.getText().toString();
            // The bitmap is stored on the host, where the posted runnable reads it later.
            host.profileBitmap = AppUtils.createAvatar(name);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new AvatarUpdateRunnable(this));
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
