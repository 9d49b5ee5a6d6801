/*
 * A timer task that sends the contact a paused chat state and clears the watcher's composing flag,
 * which lets TypingWatcher send composing again on the next text change.
 */
package app.chat;

import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

final class PausedStateTask extends TimerTask {
    private TypingWatcher owner;

    PausedStateTask(TypingWatcher watcher) {
        owner = watcher;
    }

    @Override
    public final void run() {
        // When the connection is down, nothing is sent and composing keeps its current value.
        if (XmppManager.getInstance().connection.isConnected()) {
            Message message = new Message();
            message.addExtension(new ChatStateExtension(ChatState.paused));
            // The address joins the contact's username and the profile's domain with an at sign.
            message.setTo(owner.owner.contact.username + "@" + Profile.getInstance().getDomain());
            message.setType(Message.Type.chat);
            XmppManager.sendPacket(message);
            owner.composing = false;
        }
    }
}
