package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.vallerio.pqchat.PQChat;

import java.util.TimerTask;

import org.jivesoftware.smack.packet.Presence;

/**
 * Scheduled by PQChat when the last visible activity pauses. When it runs the app counts as
 * paused: presence goes unavailable and XmppManager opens no new connection. Once the app has
 * stayed in the background for the auto-lock delay ("e5", 1 to 6 minutes) it is locked, so the
 * PIN pad shows on return. Resuming an activity cancels it.
 */
public final class PauseTimerTask extends TimerTask {
    private final PQChat app;
    public volatile boolean paused = false;
    private boolean cancelled = false;
    private boolean lockDone = false;

    public PauseTimerTask(PQChat app) {
        this.app = app;
    }

    @Override
    public final void run() {
        // cancelled and paused change only under this lock, so a cancel that races the start
        // either stops this run or sees paused.
        synchronized (this) {
            if (cancelled) {
                return;
            }
            paused = true;
        }
        PQChat.setLastPauseTime(app, System.currentTimeMillis());
        app.needsReconnect = true;
        XmppManager xmpp = XmppManager.getInstance();
        if (xmpp != null && xmpp.connection != null && xmpp.connection.isConnected()) {
            XmppManager.sendPacket(new Presence(Presence.Type.unavailable));
        }
        // Example: paused at time T with "e5" set to 2 gives lockAt = T + 120000 ms.
        long lockAt = app.lastPauseTime + lockDelay();
        synchronized (this) {
            long now;
            // The loop covers early wakeups; the notifyAll in cancel ends the wait at once.
            while (!cancelled && (now = System.currentTimeMillis()) < lockAt) {
                try {
                    wait(lockAt - now);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (cancelled) {
                return;
            }
        }
        // The lock changes app state, so it runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                lock();
            }
        });
    }

    /** Also locks at once when the delay ran out while the timer could not run (device asleep). */
    @Override
    public final boolean cancel() {
        boolean wasPaused;
        synchronized (this) {
            cancelled = true;
            wasPaused = paused;
            paused = false;
            notifyAll();
        }
        // Only a run that got as far as setting paused can lock here.
        if (wasPaused && System.currentTimeMillis() - app.lastPauseTime >= lockDelay()) {
            lock();
        }
        return super.cancel();
    }

    private long lockDelay() {
        // Falls back to 1 minute when "e5" is unset.
        int minutes = app.getSharedPreferences("a1", Context.MODE_PRIVATE).getInt("e5", 1);
        return minutes * 60000L;
    }

    /** The same lock as leaving Main with back, without closing the screens. */
    private void lock() {
        synchronized (this) {
            // lockDone stops run and cancel from both locking; an app that is already locked is
            // left as it is.
            if (lockDone || app.locked) {
                return;
            }
            lockDone = true;
        }
        app.locked = true;
        PQChat.active = false;
        PQChat.cancelAlarm();
        XmppManager xmpp = XmppManager.getInstance();
        if (xmpp != null) {
            xmpp.new DisconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
