package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

final class ConferenceErrorListener implements PacketListener {
    private XmppManager connection;

    ConferenceErrorListener(XmppManager xmppManager) {
        this.connection = xmppManager;
    }

    @Override
    public final void processPacket(Packet packet) {
        // The cast assumes this listener is registered only for IQ packets.
        IQ q = (IQ) packet;
        // The server's error text is matched exactly, ignoring case, to detect a room that no
        // longer exists; the handler is then told which room.
        if (q.getError() != null && q.getError().getMessage() != null && q.getError().getMessage().compareToIgnoreCase("Conference room does not exist") == 0 && this.connection.messageHandler != null) {
            this.connection.messageHandler.onRoomMissing(q.getFrom());
        }
    }
}
