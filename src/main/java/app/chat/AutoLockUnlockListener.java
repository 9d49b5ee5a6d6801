/*
 * Handles the two outcomes of the pin pad on the auto-lock settings screen: a correct unlock
 * clears the app's locked flag, while a wipe closes this screen and replaces the main activity
 * with the login screen.
 */
package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;

final class AutoLockUnlockListener implements PinPadView.UnlockListener {

    private SettingsAutoLockActivity activity;

    AutoLockUnlockListener(SettingsAutoLockActivity activity) {
        this.activity = activity;
    }

    public final void onUnlocked() {
        this.activity.app.locked = false;
    }

    public final void onWiped() {
        this.activity.finish();
        final Main mainActivity = PQChat.instance;
        mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
        mainActivity.finish();
    }
}
