/*
 * Applies a roster reply to the local contact store. Each item's subscription type becomes a
 * request state, and contacts are created, updated or removed. Then the roster version is saved,
 * this listener unregisters from XmppManager and ContactLookup is flushed.
 */
package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public final class RosterResultListener implements PacketListener {

   private RosterFetcher owner;

    RosterResultListener( RosterFetcher parent ) {
        owner = parent;
    }

    @Override
    public final void processPacket(Packet packet) {
        // The cast relies on the RosterPacket type filter this listener was registered with.
        RosterPacket roster = (RosterPacket) packet;
        // Replies that are not RESULT change nothing and leave the listener registered.
        if (roster.getType().equals(IQ.Type.RESULT)) {
            for (RosterPacket.Item item : roster.getRosterItems()) {

                Contact.RequestState friendshipState = null;
                String username = item.getUser();
                if (username != null && username.length() > 0) {

                    // from = subscriber wants to be a friend
                    // to = we've requested a friendship

                    // A bare domain, with no at sign, is kept whole.
                    username = ContactLookup.bareName(username);
                    // from maps to RECEIVED, to to ADDED and both to ACCEPTED; none and remove
                    // leave the state null.
                    if (item.getItemType() == RosterPacket.ItemType.from) {
                        friendshipState = Contact.RequestState.RECEIVED;
                    } else if (item.getItemType() == RosterPacket.ItemType.to) {
                        friendshipState = Contact.RequestState.ADDED;
                    } else if (item.getItemType() == RosterPacket.ItemType.both) {
                        friendshipState = Contact.RequestState.ACCEPTED;
                    }

                    Contact contact = ContactLookup.find(username);

                    if (contact == null) {

                        // An unknown user with a null state, such as a remove item, is not
                        // created.
                        if (friendshipState == null) {
                            continue;
                        }

                        contact = new Contact(username, friendshipState, null);

                    } else {

                        // remove deletes a known contact both locally and through XmppManager.
                        if (item.getItemType() == RosterPacket.ItemType.remove) {
                            ContactLookup.remove(contact);
                            XmppManager.removeContact(contact.username);
                            continue;
                        }

                        if (item.getItemType() != RosterPacket.ItemType.none) {
                            if (friendshipState != null) {
                                contact.requestState = friendshipState;
                            }
                        }
                    }

                    ContactLookup.save(contact);
                }
            }

            XmppManager.saveRosterVersion(roster.getVersion());
            // Because it unregisters here, this listener applies only the first RESULT reply.
            XmppManager.removePacketListener(owner.listener);
            ContactLookup.flush();
        }
    }
}
