/*
 * Builds a platform Notification.Builder from an existing Notification plus separately passed
 * fields, keeps it in one field and configures it in steps. The constructor copies timing, icon,
 * content view, sound, vibration, lights, defaults and delete intent from the given notification.
 * It takes the texts, intents, large icon, number, progress and priority from its arguments.
 * Callers may then add actions and pick an expanded style before calling build(), which produces
 * the final Notification from everything set so far.
 */
package app.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

class NotificationCompatBuilder {

    private Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public NotificationCompatBuilder(Context context, Notification n, CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo,
                                     RemoteViews tickerView, int number, PendingIntent contentIntent,
                                     PendingIntent fullscreenIntent, Bitmap largeIcon, int progressMax,
                                     int progress, boolean progressIndeterminate,
                                     boolean useChronometer, int priority, CharSequence subText
    )
    {
        // Boolean options are recovered from the notification's flag bits. For example, with only
        // FLAG_AUTO_CANCEL set, auto-cancel becomes true while ongoing and only-alert-once become
        // false. The full-screen intent is marked high priority only when FLAG_HIGH_PRIORITY is
        // present.
        builder = new Notification.Builder(context)
                .setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView)
                .setTicker(n.tickerText, tickerView)
                .setSound(n.sound, n.audioStreamType)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(n.defaults)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentInfo(contentInfo)
                .setContentIntent(contentIntent)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(fullscreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(largeIcon)
                .setNumber(number)
                .setUsesChronometer(useChronometer)
                .setPriority(priority)
                .setProgress(progressMax, progress, progressIndeterminate);
    }

    public void addAction(int icon, CharSequence title, PendingIntent intent) {
        builder.addAction(icon, title, intent);
    }

    public void setBigTextStyle(CharSequence bigContentTitle, boolean showBigContentTitle,
                                CharSequence summaryText, CharSequence bigText
    )
    {
        // Constructing the style with the builder binds it to that builder, so it takes effect at
        // build() even though only this local holds it; the big title and text are always set.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
                            .setBigContentTitle(bigContentTitle)
                            .bigText(bigText);
        // The summary line is gated by showBigContentTitle, not by a flag of its own.
        if(showBigContentTitle)
            style.setSummaryText(summaryText);
    }

    public void setBigPictureStyle(CharSequence bigContentTitle, boolean showBigContentTitle,
                                   CharSequence summaryText, Bitmap bigPicture, Bitmap bigLargeIcon,
                                   boolean showBigLargeIcon
    )
    {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder)
                            .setBigContentTitle(bigContentTitle)
                            .bigPicture(bigPicture);
        // bigLargeIcon is applied only when showBigLargeIcon is true.
        if(showBigLargeIcon)
            style.bigLargeIcon(bigLargeIcon);
        if(showBigContentTitle)
            style.setSummaryText(summaryText);
    }

    public void setInboxStyle(CharSequence bigContentTitle, boolean showBigContentTitle,
                              CharSequence summaryText, ArrayList<CharSequence> lines
    )
    {
        Notification.InboxStyle style = new Notification.InboxStyle(builder)
                            .setBigContentTitle(bigContentTitle);
        if(showBigContentTitle)
            style.setSummaryText(summaryText);
        // Lines are added in list order; the list must not be null, or the loop throws.
        for (CharSequence line : lines)
            style.addLine(line);
    }

    public Notification build() {
        return builder.build();
    }

}
