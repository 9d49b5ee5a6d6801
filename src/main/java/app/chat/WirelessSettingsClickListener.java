/*
 * Opens the system wireless settings from whichever dialog button it is attached to, ignoring
 * which button was pressed, started from the NFC tag activity.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsClickListener implements DialogInterface.OnClickListener {

    private NfcTagActivity activity = null;

    WirelessSettingsClickListener(NfcTagActivity activity) {
	this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
	activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

}
