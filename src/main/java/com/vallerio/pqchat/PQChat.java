/*
 * Application subclass that sets up process-wide services and tracks whether any activity is in
 * the foreground. onCreate starts crash reporting, turns it on or off from a stored flag, sets the
 * report URL, points java.io.tmpdir at a private directory, initializes preferences and registers
 * itself for activity lifecycle callbacks. Each resume raises activityCount and each pause lowers
 * it. When the count reaches zero, a PauseTimerTask is scheduled after pauseDelayMillis, and the
 * next resume cancels it. The static helpers read the context captured in onCreate, so they only
 * work after onCreate has run.
 */
package com.vallerio.pqchat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;
import java.util.Timer;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.jivesoftware.smack.packet.Presence;

import app.chat.AlarmReceiver;
import app.chat.AppUtils;
import app.chat.Loader;
import app.chat.PQChatPreferences;
import app.chat.PauseTimerTask;
import app.chat.SecureActivity;
import app.chat.XmppManager;

@ReportsCrashes(
    formKey = "",
    formUri = "https://a.messenger.example/api/v3/crash/report"
)

public class PQChat extends Application implements Application.ActivityLifecycleCallbacks
{
    // Encoded data for the crash reporting preference key
    private final static byte[] keyBytes = {109, 29, 43, -108, -26, 25};
    /**
     * Set outside this class. getInstanceName dereferences it, so it throws NullPointerException
     * while this is null.
     */
    public static Main instance;
    public static boolean active = false;
    public SecureActivity currentActivity;
    public int activityCount = 0;
    public boolean firstStart = true;
    public String userCountry;
    public boolean needsReconnect;
    /** The app is locked until the PIN (or NFC tag) opens it. */
    public boolean locked = true;

    private boolean initialized = false;
    private static Context appContext;
    /**
     * The last pause waits this long, 2000 ms, before the pause task runs. A resume within that
     * window cancels the task in cancelTimers.
     */
    private final long pauseDelayMillis = 2000;
    public long lastPauseTime = 0;
    private Timer timer;
    PauseTimerTask pauseTask;
    private String logTag = "PQChat";

    /**
     * cancelAlarm builds the same intent with request code 0, so both methods resolve to one
     * PendingIntent and can cancel each other's alarm.
     */
    public static void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) PQChat.getContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(PQChat.getContext(), AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(PQChat.getContext(), 0, intent, 0);

        // Cancel first to avoid duplicate
        alarmManager.cancel(pIntent);

        // The trigger time is the current wall-clock time, so the first broadcast fires at once
        // and then repeats every 30 * 1000 = 30,000 ms, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30 * 1000, pIntent);
    }

    /**
     * Returns the stored value so callers can use the assignment inline.
     */
    public static long setLastPauseTime(PQChat chat, long time) {
        chat.lastPauseTime = time;
        return time;
    }

    public static String getLogTag(PQChat chat) {
        return chat.logTag;
    }

    public static void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) PQChat.getContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(PQChat.getContext(), AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(PQChat.getContext(), 0, intent, 0);
        alarmManager.cancel(pIntent);
    }

    /**
     * Any Throwable, including checked ones surfaced by the reflective calls, is rethrown
     * unchanged through sneakyThrow.
     */
    public void onCreate()
    {
        try
        {
            super.onCreate();
            appContext = getApplicationContext();

            // Crash reporting
            ACRA.init(this);
            SharedPreferences acraPreference = appContext.getSharedPreferences("a1", Context.MODE_PRIVATE);
            ErrorReporter errorReporter = ACRA.getErrorReporter();

            // Decode the preference key
            int index = 3;
            int value = 98;
            byte[] data = keyBytes;
            int pos = 0;
            byte[] keyChars = new byte[3];
            // Writes three bytes into keyChars, the first being the starting value. Only
            // keyBytes[4] and keyBytes[5] are read, because the loop exits right after writing
            // position 2.
            while (true) {
                index++;
                keyChars[pos] = (byte) value;
                if (pos++ == 2)
                    break;
                value = data[index] + value - 23;
            }

            // A missing entry defaults to true, so reporting stays on until a false is stored. new
            // String(bytes, 0) makes each char the byte value with a zero high byte.
            boolean enabled = acraPreference.getBoolean(new String(keyChars, 0).intern(), true);
            errorReporter.setEnabled(enabled);

            Object packageSource;
            try {
                // Method.invoke wraps an exception thrown by the target in
                // InvocationTargetException, so getCause rethrows the target's own exception.
                packageSource = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String packageName;
            try {
                packageName = (String) Loader.loadClass("x.\uff2a").getMethod("\u02bc", null).invoke(packageSource, null);
            } catch (Throwable e) {
                throw e.getCause();
            }

            // Reports go to the REST API that the config names (x.\uff2a), as its calls do.
            if (packageName.equals("com.vallerio.pqchat"))
                ACRA.getConfig().setFormUri(AppUtils.crashReportUrl);
            else
                ACRA.getConfig().setFormUri(AppUtils.crashReportUrl);

            // Set Tmp Dir
            File intDir = this.getDir("files", Context.MODE_PRIVATE);
            // Temp files created without an explicit directory then land in this app-private
            // directory.
            System.setProperty("java.io.tmpdir", intDir.getPath());

            PQChatPreferences.initialize();
            registerActivityLifecycleCallbacks(this);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void onTerminate()
    {
        this.active = false;
        cancelAlarm();
        super.onTerminate();
    }

    /**
     * Runs on every resume. It drops the pending pause work and the repeating alarm, and clears
     * needsReconnect so presence is sent only on the first resume after a pause.
     */
    public final void cancelTimers() {
        if (pauseTask != null)
            pauseTask.cancel();

        if (timer != null)
            timer.cancel();

        cancelAlarm();
        needsReconnect = false;
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static Main getInstance()
    {
        return instance;
    }

    public static String getInstanceName()
    {
        return instance.getName();
    }

    /**
     * Makes three reflective calls on one object: a static call returns it, it is then given
     * appContext, and finally a byte array is read from it. A failure in the first two calls
     * escapes through sneakyThrow. An Exception cause from the third call is printed and null is
     * returned, but an Error cause still escapes.
     */
    public static byte[] loadKeyBytes() {
        try {
            byte[] dbkey = null;
            Object in;
            try {
                in = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            Context context = appContext;
            try {
                Object[] args = {context};
                Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(in, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                dbkey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02cf", null).invoke(in, null);
            } catch (Throwable e) {
                try {
                    throw e.getCause();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return dbkey;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityCount++;

        // Announces available presence again only when a reconnect is pending and the XMPP
        // connection is up.
        if(needsReconnect && XmppManager.getInstance() != null &&
                XmppManager.getInstance().connection != null &&
                XmppManager.getInstance().connection.isConnected()) {
            XmppManager.sendPacket(new Presence(Presence.Type.available));
        }
        cancelTimers();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityCount--;

        // Clamps at zero, so a pause without a matching resume cannot leave the count negative and
        // delay the next pause task.
        if (activityCount < 0) {
            activityCount = 0;
        }

        // Application Paused
        if (activityCount <= 0) {
            // A fresh Timer is needed each time, because cancelTimers cancels the old one and a
            // cancelled Timer cannot schedule again.
            timer = new Timer();
            pauseTask = new PauseTimerTask(this);
            if (instance != null)
                instance.pauseTask = pauseTask;
            timer.schedule(pauseTask, pauseDelayMillis);
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is unchecked, so the throwable leaves unwrapped
        // without a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), and that return is never reached.
        throw (T) thrown;
    }
}
