package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;

/**
 * Handles the PIN pad of a group conversation: a correct PIN unlocks the app, a wipe closes the
 * conversation and the main screen and returns to login.
 */
final class PinUnlockListener implements PinPadView.UnlockListener {
    private final GroupConversationActivity activity;

    PinUnlockListener(GroupConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUnlocked() {
        // Only the locked flag is cleared; the conversation stays open.
        this.activity.app.locked = false;
    }

    @Override
    public final void onWiped() {
        this.activity.finish();
        Main main = PQChat.instance;
        // When PQChat.instance is null, only this conversation closes and login is not started.
        if (main != null) {
            main.startActivity(new Intent(main, LoginActivity.class));
            main.finish();
        }
    }
}
