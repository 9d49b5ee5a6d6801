package app.chat;

import android.os.Handler;
import android.os.Looper;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Brings the connection back after it drops on an error while the app wants to be online
 * (reconnectRequested): connect() is called again, 5 s later, then at doubling delays up to 2 min,
 * until a connection is up. Each new connection gets a watcher. A normal close (locking, a failed
 * ping) and the stream error "conflict" (the account logged in elsewhere) are left alone.
 */
final class ConnectionWatcher extends AbstractConnectionListener {
    /**
     * The handler is static and shared by all watchers, so clearing it cancels the pending retry
     * of every watcher.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private XmppManager manager;

    ConnectionWatcher(XmppManager manager) {
        this.manager = manager;
        // Registers itself at construction, so manager.connection must already exist.
        manager.connection.addConnectionListener(this);
    }

    @Override
    public final void connected(XMPPConnection connection) {
        // A connection that comes up cancels any pending retry.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void connectionClosedOnError(Exception e) {
        if (e instanceof XMPPException.StreamErrorException
                && "conflict".equals(((XMPPException.StreamErrorException) e).getStreamError().getCode())) {
            return;
        }
        if (manager.reconnectRequested) {
            retryIn(5);
        }
    }

    private void retryIn(final int seconds) {
        // At most one retry is pending at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = manager.connection;
                // Retrying stops once being online is no longer wanted or a connection is up.
                if (!manager.reconnectRequested || (connection != null && connection.isConnected())) {
                    return;
                }
                manager.connect();
                // The delays run 5, 10, 20, 40, 80 s, then 120 s each time (160 is capped at 120).
                retryIn(Math.min(seconds * 2, 120));
            }
        }, seconds * 1000L);
    }
}
