/*
 * Listens for messages carrying an SrdExtension under "srd". It looks up the contact named by the
 * sender address up to "@" and queues a ContactEvent for it on the XmppManager task queue.
 */
package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

final class SrdPacketListener implements PacketListener {
    private XmppManager owner;

    SrdPacketListener(XmppManager xmppManager) {
        this.owner = xmppManager;
    }

    @Override
    public final void processPacket(Packet packet) {
        Message message = (Message) packet;
        PacketExtension packetExtension = message.getExtension("srd");
        if (packetExtension != null && packetExtension instanceof SrdExtension) {
            // The sender address must contain "@", or substring throws; for example "user@host"
            // yields "user".
            String from = message.getFrom();
            Contact queryContact = ContactLookup.lookup(from.substring(0, from.indexOf("@")));
            XmppManager.enqueueTask(new ContactLookup.ContactEvent(queryContact));
        }
    }
}
