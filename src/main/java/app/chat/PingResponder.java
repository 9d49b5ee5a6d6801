/*
 * Answers XMPP ping requests: each Ping packet gets a Ping of type RESULT sent back to its sender
 * with the same packet id, through XmppManager.sendPacket. Packets of other types are ignored.
 */
package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;

final class PingResponder implements PacketListener {
    private XmppManager manager;

    PingResponder(XmppManager mgr) {
        this.manager = mgr;
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet instanceof Ping) {
            Ping iq = new Ping();
            iq.setTo(packet.getFrom());
            // The reply carries the request's id, which is what answers it.
            iq.setPacketID(packet.getPacketID());
            iq.setType(IQ.Type.RESULT);
            XmppManager.sendPacket(iq);
        }
    }
}
