package app.chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Chat messages that carry their text only in an EncryptedBodyExtension (encrypted to this user's
 * public key, as DirectMessageSender writes them): the text is put in the body under the "n"
 * envelope and the message goes the way of every chat message (XmppManager.processIncomingMessage),
 * which stores it and tells the open chat.
 */
final class ChatMessageListener implements PacketListener {
    private XmppManager manager;

    ChatMessageListener(XmppManager manager) {
        this.manager = manager;
    }

    @Override
    public final void processPacket(Packet packet) {
        Message message = (Message) packet;
        PacketExtension extension = message.getExtension(EncryptedBodyExtension.ELEMENT, EncryptedBodyExtension.NAMESPACE);
        // A message that already has a body, or has no encrypted extension, is not handled here.
        if (message.getBody() != null || extension == null) {
            return;
        }
        // Without a registered provider, Smack parses the extension as a DefaultPacketExtension;
        // its "body" child then holds the text.
        String body = extension instanceof EncryptedBodyExtension ? ((EncryptedBodyExtension) extension).body
                : extension instanceof DefaultPacketExtension ? ((DefaultPacketExtension) extension).getValue("body") : null;
        if (body != null) {
            // The body goes in verbatim as the "n" string of a JSON object.
            message.setBody("{\"n\":\"" + body + "\"}");
            XmppManager.processIncomingMessage(manager, message, false);
        }
    }
}
