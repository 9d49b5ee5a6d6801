/*
 * Smack calls these methods with JIDs or presences; each method keeps the local contact list in
 * step through ContactLookup.
 */
package app.chat;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

import java.util.Collection;

/**
 * Follows the roster pushes that arrive after the first roster fetch (RosterResultListener): an
 * item that becomes "both" is a buddy, a removed item leaves the list. Requests themselves come as
 * presences (PresenceListener).
 */
final class RosterChangeListener implements RosterListener {

    @Override
    public final void entriesAdded(Collection<String> jids) {
        // Added items are handled exactly like updated ones.
        entriesUpdated(jids);
    }

    @Override
    public final void entriesUpdated(Collection<String> jids) {
        for (String jid : jids) {
            // The entry is read from the live roster, so its type is the state after the push;
            // null or any type other than both (none, to, from) is skipped.
            RosterEntry entry = XmppManager.getInstance().connection.getRoster().getEntry(jid);
            if (entry == null || entry.getType() != RosterPacket.ItemType.both) {
                continue;
            }
            // The lookup here uses the bare name, while entriesDeleted passes the JID as received.
            String user = ContactLookup.bareName(jid);
            Contact contact = ContactLookup.findContact(user);
            // An unknown user is created already accepted; a contact that is already accepted is
            // skipped, so no second save happens.
            if (contact == null) {
                contact = new Contact(user, Contact.RequestState.ACCEPTED, null);
            } else if (contact.requestState == Contact.RequestState.ACCEPTED) {
                continue;
            }
            // An existing contact in any other request state becomes accepted and is saved.
            contact.requestState = Contact.RequestState.ACCEPTED;
            ContactLookup.saveContact(contact);
        }
    }

    @Override
    public final void entriesDeleted(Collection<String> jids) {
        for (String jid : jids) {
            Contact contact = ContactLookup.findContact(jid);
            if (contact != null) {
                ContactLookup.remove(contact);
            }
        }
    }

    @Override
    public final void presenceChanged(Presence presence) {
        Contact contact = ContactLookup.findContact(presence.getFrom());
        if (contact != null) {
            // Only two states are kept: available becomes ONLINE, and anything else becomes
            // OFFLINE.
            contact.presence = presence.isAvailable() ? Contact.PresenceState.ONLINE : Contact.PresenceState.OFFLINE;
            ContactLookup.notifyChanged();
        }
    }
}
