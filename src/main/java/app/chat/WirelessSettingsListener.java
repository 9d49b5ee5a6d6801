/*
 * Positive-button handler of the NFC-disabled dialog: it opens the system wireless settings and
 * leaves the activity open, so onResume checks NFC again when the user returns.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsListener implements DialogInterface.OnClickListener {

	private NfcAuthActivity activity;

	WirelessSettingsListener(NfcAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
