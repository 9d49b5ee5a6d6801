/*
 * Accepts a contact's subscription by sending a presence of type subscribed to username@domain,
 * the domain coming from a helper instance loaded by class name. Only when sendPacket reports
 * success is the contact marked ACCEPTED and saved, two background tasks started for the username,
 * and done set; until then each run tries again, and once done a run sends nothing.
 */
package app.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.packet.Presence;

public final class SubscriptionAcceptor implements XmppManager.Dispatchable {

    private Boolean running = false;
    private Boolean done = false;
    private Contact contact = null;

    public SubscriptionAcceptor(Contact contact) {
	this.contact = contact;
    }

    @Override
    public final Boolean isRunning() {
	return this.running;
    }

    @Override
    public final Boolean isFinished() {
	return this.done;
    }

    @Override
    public final void run() {
	try {
	// running is reset only on a normal exit, so after an exception isRunning keeps returning true.
	this.running = true;
	if (!this.done) {
	    Presence friendRequest = new Presence(Presence.Type.subscribed);
	    StringBuilder builder = new StringBuilder().append(contact.username).append("@");
	    Object instance;
	    try {
		instance = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
	    } catch (Throwable e) {
		throw e.getCause();
	    }
	    String domain;
	    try {
		domain = (String) Loader.loadClass("x.\uff2a").getMethod("\u02c8", null).invoke(instance, null);
	    } catch (Throwable e) {
		throw e.getCause();
	    }
	    friendRequest.setTo(builder.append(domain).toString());
	    if (XmppManager.sendPacket(friendRequest)) {
		contact.requestState = Contact.RequestState.ACCEPTED;
		ContactLookup.save(contact);
		// Both tasks run on the shared thread pool, so their order relative to each other is not
		// fixed.
		new UploadAuthKeyTask(contact.username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new ContactVideoSyncTask(contact.username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		this.done = true;
	    }
	}
    this.running = false;
	} catch (Throwable t) {
	    throw rethrow(t);
	}
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The unchecked cast lets any throwable leave run without a throws clause, unchanged.
	throw (T) thrown;
    }

}
