/*
 * When the passcode dialog closes, the host's attempts label is refreshed to show the localized
 * prefix followed by the tracker's current attempt count.
 */
package app.chat;

import android.content.DialogInterface;

import com.vallerio.pqchat.R;

final class PasscodeDismissListener implements DialogInterface.OnDismissListener {
	private PasscodeSettingsActivity host;
	private ParentDialogHolder attemptTracker;

	PasscodeDismissListener(PasscodeSettingsActivity host, ParentDialogHolder tracker) {
		this.host = host;
		this.attemptTracker = tracker;
	}

	@Override
	public final void onDismiss(DialogInterface arg0) {
		host.attemptsText.setText(host.getResources()
				.getString(R.string.passcode_attempts)
				+ " " + String.valueOf(attemptTracker.attempts));
	}

}
