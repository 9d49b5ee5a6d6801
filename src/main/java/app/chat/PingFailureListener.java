package app.chat;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingFailedListener;

/**
 * Drops the XMPP connection as soon as a keepalive ping fails, and connects again while the app
 * wants to be online.
 */
final class PingFailureListener implements PingFailedListener {

    private XmppManager.LoginTask owner = null;

    PingFailureListener(XmppManager.LoginTask owner) {
	this.owner = owner;
    }

    @Override
    public final void pingFailed() {
	try {
	    this.owner.xmppManager.connection.disconnect();
	} catch (SmackException.NotConnectedException e) {
	}
	if (this.owner.xmppManager.reconnectRequested) {
	    this.owner.xmppManager.connect();
	}
    }

}
