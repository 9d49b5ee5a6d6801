package app.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;

final class PresenceListener implements PacketListener {

	private XmppManager manager;

	PresenceListener(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public final void processPacket(Packet stanza) {
		try {
			Presence presence = (Presence) stanza;
			String user = presence.getFrom();

			// detect contacts response to presence updates
			if (user.contains("/")) {
				// Takes the domain between "@" and "/"; a from address without "@" makes indexOf
				// return -1 and yields the whole local part onward.
				String serverBuddy = user.substring((user.indexOf("@") + 1), user.indexOf("/"));

				// the own server name is resolved reflectively
				Object server;
				try {
					// Any failure inside the reflective call is unwrapped to its cause, so callers
					// see the underlying exception rather than the reflection wrapper.
					server = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
				} catch (Throwable e) {
					throw e.getCause();
				}
				String serverName;
				try {
					serverName = (String) Loader.loadClass("x.\uff2a").getMethod("\u1428", null).invoke(server, null);
				} catch (Throwable e) {
					throw e.getCause();
				}

				// Forwarded only when the sender's domain matches the own server, the stanza XML
				// contains "201", and a handler is registered.
				if (serverBuddy.compareToIgnoreCase(serverName) == 0 &&
						presence.toXML().toString().contains("201") &&
						manager.messageHandler != null) {
					manager.messageHandler.handlePresence(user.substring(0, user.indexOf("/")));
				}
			}

			// Reached for every presence; a sender without "@" throws here and is rethrown
			// unchecked by the outer catch.
			user = user.substring(0, user.indexOf("@")); // strip off domain

			// set buddy presence to ONLINE
			if (presence.getType().equals(Type.available)) {
				Contact buddy = ContactLookup.findContact(user);
				if (buddy != null) {
					buddy.presence = Contact.PresenceState.ONLINE;
					if (buddy.chatHistory != null) {
						buddy.chatHistory.refresh();
					}
				}
			}

			// set buddy presence to OFFLINE
			if (presence.getType().equals(Type.unavailable)) {
				Contact buddy = ContactLookup.findContact(user);
				if (buddy != null) {
					buddy.presence = Contact.PresenceState.OFFLINE;
					if (buddy.chatHistory != null) {
						buddy.chatHistory.refresh();
					}
				}
			}

			// buddy request accepted, subscribed
			if (presence.getType().equals(Type.subscribed)) {

				// update buddy
				Contact buddy = ContactLookup.findContact(user);
				if (buddy != null) {
					buddy.requestState = Contact.RequestState.ACCEPTED;
					ContactLookup.saveContact(buddy);

					// Accepted contacts are saved first, then queued for further processing on the
					// XMPP task queue.
					XmppManager.enqueueTask(new ContactLookup.ContactTask(buddy));
				}
			}

			// buddy request received, subscribe
			if (presence.getType().equals(Type.subscribe)) {

				// create a contact object
				Contact buddy = new Contact(user, Contact.RequestState.RECEIVED, null);

				// A subscribe request always creates a new contact object, even when one for this
				// user already exists.
				XmppManager.enqueueTask(new ContactLookup.ContactTask(buddy));

			}

			// buddy deleted by contact, removed from contact list, unsubscribed
			if (presence.getType().equals(Type.unsubscribed)) {

				// get contact object
				Contact buddy = ContactLookup.findContact(user);

				// delete contact from server
				XmppManager.removeContact(user);

				if (buddy != null) {

					// release the pq keys
					buddy.deletePublicKeyFile();

					// archive contact
					ContactLookup.updateContact(buddy, true);

					// Local cleanup runs off the calling thread on the shared thread pool, so
					// several cleanups may run concurrently.
					new ContactCleanupTask(buddy.username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			// buddy deleted you, removed you from their contact list
			if (presence.getType().equals(Type.unsubscribe)) {

				// remove contact from server
				Contact buddy = ContactLookup.findContact(user);
				XmppManager.removeContact(user);
				if (buddy != null) {

					// archive contact
					ContactLookup.updateContact(buddy, true);

					// release pq keys
					buddy.deletePublicKeyFile();

					new ContactCleanupTask(buddy.username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} catch (Throwable thrown) {
			// Every failure, checked or not, leaves processPacket unchanged in type although the
			// interface declares no checked exception.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
