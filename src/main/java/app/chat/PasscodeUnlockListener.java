/*
 * Handles pin pad results: unlocking clears the app's locked flag, and a wipe closes this screen,
 * opens LoginActivity and closes the main activity.
 */
package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;

final class PasscodeUnlockListener implements PinPadView.UnlockListener {
	private PasscodeSettingsActivity host;

	PasscodeUnlockListener(PasscodeSettingsActivity host) {
		this.host = host;
	}

	@Override
	public final void onUnlocked() {
		host.app.locked = false;
	}

	@Override
	public final void onWiped() {
		host.finish();
		Main main = PQChat.instance;
		main.startActivity(new Intent(main, LoginActivity.class));
		main.finish();
	}

}
