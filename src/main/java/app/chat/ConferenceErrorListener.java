/*
 * Watches IQ replies for an error whose message equals "Conference room does not exist", ignoring
 * case, and reports the sender's address to the manager's message handler. The null checks let
 * other IQs, and the case with no handler, pass without effect.
 */
package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

final class ConferenceErrorListener implements PacketListener {
    private XmppManager manager;

    ConferenceErrorListener(XmppManager xmppManager) {
        this.manager = xmppManager;
    }

    @Override
    public final void processPacket(Packet packet) {
        IQ iq = (IQ) packet;
        if (iq.getError() != null && iq.getError().getMessage() != null && iq.getError().getMessage().compareToIgnoreCase("Conference room does not exist") == 0 && this.manager.messageHandler != null) {
            this.manager.messageHandler.onRoomMissing(iq.getFrom());
        }
    }
}
