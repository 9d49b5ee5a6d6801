package app.chat;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity on any dialog button; the button index and token are never used.
 */
public final class FinishActivityListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private Object token;

    public FinishActivityListener(Object obj, Activity activity) {
        this.token = obj;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
