// Stand-in for the Google Play services availability check the app was built with (not to be had
// here). It answers that no push service is available on this device, and that the user cannot
// fix that, so Main skips push registration quietly and goes on without a push token.
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class ConnectivityHelper {
    /** No push service on this device (0 would mean available). */
    private static final int SERVICE_MISSING = 1;

    private ConnectivityHelper() {
    }

    public static int checkAvailability(Context context) {
        return SERVICE_MISSING;
    }

    public static boolean isUserRecoverable(int resultCode) {
        return false;
    }

    public static Dialog getErrorDialog(int resultCode, Activity activity) {
        return new AlertDialog.Builder(activity).setMessage("No push service is available here.")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
