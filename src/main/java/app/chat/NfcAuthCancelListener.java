/*
 * Cancel handler for the NFC-disabled dialog: it finishes the activity with RESULT_FIRST_USER + 2,
 * a code distinct from those for a failed write (+1) and an unpaired tag (+3).
 */
package app.chat;

import android.app.Activity;
import android.content.DialogInterface;

final class NfcAuthCancelListener implements DialogInterface.OnCancelListener {

	private NfcAuthActivity activity;

	NfcAuthCancelListener(NfcAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.setResult(Activity.RESULT_FIRST_USER + 2);
		this.activity.finish();
	}
}
