package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

final class PacketHandler implements PacketListener
{
    private XmppManager manager;

    PacketHandler(XmppManager mgr)
    {
        manager = mgr;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        XmppManager.processIncomingMessage(manager, packet, false);
    }
}
