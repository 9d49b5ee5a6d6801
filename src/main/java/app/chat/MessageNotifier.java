package app.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.R;

/**
 * The new-message notification (id 1609, cleared when Main opens), posted while no screen of the
 * app is shown. Sound, vibration and light follow the notification settings: each is on unless
 * its key ("e12", "e13", "e14") is stored. The text names no sender or content.
 */
final class MessageNotifier {
    private MessageNotifier() {
    }

    static void show(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        Notification n = new Notification();
        n.icon = android.R.drawable.stat_notify_chat;
        n.when = System.currentTimeMillis();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        // Only the presence of a key counts, not its value. If only "e13" is stored, the
        // notification has sound and light but no vibration.
        n.defaults = (prefs.contains("e12") ? 0 : Notification.DEFAULT_SOUND)
                | (prefs.contains("e13") ? 0 : Notification.DEFAULT_VIBRATE)
                | (prefs.contains("e14") ? 0 : Notification.DEFAULT_LIGHTS);
        Intent open = new Intent(context, Main.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same intent, so every call gets the same pending intent.
        // FLAG_IMMUTABLE keeps its intent from being changed when it is sent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // Under the fixed id 1609, a new message replaces the notification already shown instead
        // of adding another.
        Notification notification = new NotificationCompatBuilder(context, n, context.getString(R.string.app_name),
                context.getString(R.string.new_message), null, null, 0, contentIntent, null, null, 0, 0, false, false,
                Notification.PRIORITY_DEFAULT, null).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1609, notification);
    }
}
