/*
 * Smack packet listener that passes each packet, together with this listener's manager and false
 * as the last argument, to the manager's static message handler.
 */
package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Hands every one-to-one chat message to XmppManager.processIncomingMessage.
 */
final class OneToOneMessageListener implements PacketListener
{
    private XmppManager manager;

    OneToOneMessageListener(XmppManager mgr)
    {
        manager = mgr;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        XmppManager.processIncomingMessage(manager, packet, false);
    }
}
