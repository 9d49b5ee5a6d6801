/*
 * Dialog button handler that finishes the activity it was built with, whatever button index is
 * pressed, so any button wired to it closes that screen.
 */
package app.chat;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityCloseListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private Object token;

    public ActivityCloseListener(Object token, Activity activity) {
        this.token = token;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
