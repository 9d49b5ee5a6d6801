package app.chat;

import android.os.AsyncTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Handles "srd" extensions of type AuthRequestExtension (a buddy's key is there for us) by starting
 * the download of the sender's verification data (ContactVideoSyncTask).
 */
final class AuthKeyRequestListener implements PacketListener {
    private XmppManager owner;

    AuthKeyRequestListener(XmppManager xmppManager) {
        this.owner = xmppManager;
    }

    @Override
    public final void processPacket(Packet packet) {
        // Only Message packets may reach this listener; any other packet type fails the cast.
        Message message = (Message) packet;
        PacketExtension packetExtension = message.getExtension("srd");
        // instanceof is false for null too, so both checks must hold before the sender is read.
        if (packetExtension != null && packetExtension instanceof AuthRequestExtension) {
            String from = message.getFrom();
            // The sender id is cut before "@"; without "@" substring throws.
            String username = ContactLookup.lookup(from.substring(0, from.indexOf("@"))).username;
            // The thread pool lets downloads run alongside other AsyncTasks instead of queueing
            // serially.
            new ContactVideoSyncTask(username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}
