package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK of the tamper notice: the local data is gone, so every screen closes and the app starts over
 * at the login screen.
 */
final class TamperDismissListener implements DialogInterface.OnClickListener {
    private Context context;

    TamperDismissListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK, which needs NEW_TASK,
        // finishes every screen of the task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
