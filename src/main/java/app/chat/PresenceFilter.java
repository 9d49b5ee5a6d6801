package app.chat;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Lets through the presence stanzas, which XmppManager hands to its PresenceListener.
 */
final class PresenceFilter implements PacketFilter {

    PresenceFilter(XmppManager manager) {
    }

    @Override
    public final boolean accept(Packet packet) {
        // Only the type counts: every presence type, from any sender, passes.
        return packet instanceof Presence;
    }
}
