package app.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Follows XmppManager's connection: once it is connected the open chat is told and the login
 * starts; when it closes the main screen is redrawn and the listeners are told.
 */
final class ConnectionEventListener implements ConnectionListener {
    private XmppManager manager;

    ConnectionEventListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public final void connected(XMPPConnection connection) {
        // The listener is optional; with none set, only the login starts.
        if (manager.connectionListener != null) {
            manager.connectionListener.onConnected();
        }
        // LoginTask logs in, then sets up the privacy list, roster, presence and ping.
        manager.new LoginTask((byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void authenticated(XMPPConnection connection) {
    }

    @Override
    public final void connectionClosed() {
        // A normal close only redraws; the connectionListener is told only of an error close.
        manager.refreshUi();
    }

    @Override
    public final void connectionClosedOnError(Exception e) {
        // The listener is told before the redraw.
        if (manager.connectionListener != null) {
            manager.connectionListener.onError();
        }
        manager.refreshUi();
    }

    // Smack's own reconnection is off (ConnectionWatcher reconnects), so these are not called.
    @Override
    public final void reconnectingIn(int seconds) {
    }

    @Override
    public final void reconnectionSuccessful() {
    }

    @Override
    public final void reconnectionFailed(Exception e) {
    }
}
