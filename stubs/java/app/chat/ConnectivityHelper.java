// Stand-in for the Google Play services availability check the app was built with (not to be had
// here). The push stand-in (PushRegistrar) is always there, so it answers that the service is
// available; the error dialog stays for the codes the app handles.
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class ConnectivityHelper {
    /** The push service is available (any other code would mean it is not). */
    private static final int SUCCESS = 0;

    private ConnectivityHelper() {
    }

    public static int checkAvailability(Context context) {
        return SUCCESS;
    }

    public static boolean isUserRecoverable(int resultCode) {
        return false;
    }

    public static Dialog getErrorDialog(int resultCode, Activity activity) {
        return new AlertDialog.Builder(activity).setMessage("No push service is available here.")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
