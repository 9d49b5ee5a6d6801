package app.chat;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm set one minute after a message or locker note is copied: empties the clipboard so the
 * copied text does not stay there.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Overwrites the clip with empty text under an empty label. The copied text is not
            // kept anywhere.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }
}
