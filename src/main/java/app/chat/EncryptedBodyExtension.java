/*
 * Holds one string and builds the XML only when toXML is called. getElementName and getNamespace
 * return the same constants that toXML writes, so the tag always matches what the extension
 * reports.
 */
package app.chat;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The encrypted text of a message sent without a body (XmppManager.DirectMessageSender):
 * &lt;x xmlns="srd:enc"&gt;&lt;body&gt;Base64&lt;/body&gt;&lt;/x&gt;. ChatMessageListener reads it back.
 */
public final class EncryptedBodyExtension implements PacketExtension {
    static final String ELEMENT = "x";
    static final String NAMESPACE = "srd:enc";
    final String body;

    public EncryptedBodyExtension(String body) {
        this.body = body;
    }

    @Override
    public final String getElementName() {
        return ELEMENT;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML() {
        // The body is escaped so that a stray &, < or > cannot break the element; Base64 text
        // passes through unchanged.
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"><body>" + StringUtils.escapeForXML(body) + "</body></" + ELEMENT + ">";
    }
}
