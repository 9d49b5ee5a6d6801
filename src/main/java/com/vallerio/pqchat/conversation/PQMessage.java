/*
 * Builds Smack chat stanzas of two kinds: a bare chat-marker message that points at an earlier
 * message id, or a content message. For a content message the body is wrapped in a one-key JSON
 * object, and the key is chosen by a flag read through a class loaded at runtime. setBody also
 * tags the message as markable. toXML writes the stanza by hand so it can carry an expiry
 * attribute, or, for a negative media type, a reduced form.
 */
package com.vallerio.pqchat.conversation;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chatmarkers.ChatMarker;
import org.jivesoftware.smackx.chatmarkers.ChatMarkerManager;
import org.json.JSONObject;

import app.chat.Loader;

public class PQMessage extends Message {

    /**
     * Id of the message the chat marker points at; only the marker constructor sets it.
     */
    private String markedId = null;
    public String text;
    // the media type (1 audio, 2 image, 3 video, 5 file); negative: only the subject and the
    // extensions are serialized
    public int mediaType = 0;
    /**
     * Written as an expiry attribute only when above zero, so 0 leaves it out of the stanza.
     */
    public long expiry = 0;

    /**
     * Marker 1 gives displayed, 2 gives acknowledged, and any other value, 0 included, gives
     * received; no body is set here.
     */
    public PQMessage(String to, String messageId, int marker) {
        super(to);
        this.markedId = messageId;
        ChatMarker state = ChatMarker.received;
        if(marker == 1) {
            state = ChatMarker.displayed;
        }
        else if(marker == 2) {
            state = ChatMarker.acknowledged;
        }

        ChatMarkerManager.addChatMarker(this, this.markedId, state);
    }

    public PQMessage(String to, Type type) {
        super(to, type);
    }

    public PQMessage(String to, Type type, int mediaType) {
        super(to, type);
        this.mediaType = mediaType;
    }

    @Override
    public void setBody(String text) {
        StringBuilder sb = new StringBuilder();
        // The inner call has a null target, so it reaches a static method, and its result becomes
        // the target of the outer call. The Boolean that comes back picks the key: for text hi,
        // true gives {"q":"hi"} and false gives {"n":"hi"}.
        if((Boolean) invokeReflected("\u02bb", invokeReflected("\u02ca", null))) {
            sb.append("{\"q\":");
        }
        else {
            sb.append("{\"n\":");
        }
        // quoted as JSON, so a quote, backslash or line break in the text stays inside the string
        super.setBody(sb.append(JSONObject.quote(text)).append("}").toString());
        // Each call to setBody adds a markable marker, so content messages ask for markers while
        // the marker constructor never gets one this way.
        ChatMarkerManager.addChatMarker(this, null, ChatMarker.markable);
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();

        // Language, expiry, body, thread and error are written only on this branch, for media type
        // zero or above.
        if(this.mediaType >= 0) {
            xml.halfOpenElement("message");
            xml.xmlnsAttribute(getXmlns());
            xml.xmllangAttribute(getLanguage());
            addCommonAttributes(xml);
            xml.attribute("type", getType());
            if(expiry > 0) {
                xml.attribute("expiry", Long.toString(expiry));
            }
            xml.rightAngelBracket();

            xml.optElement("subject", getSubject());
            xml.optElement("body", getBody());
            xml.optElement("thread", getThread());
            // An error child goes out only when the type is error and an error object is present.
            if (getType() == Type.error) {
                XMPPError error = getError();
                if (error != null) {
                    xml.append(error.toXML());
                }
            }

            // Append the rest of message
            xml.append(getExtensionsXML());

            xml.closeElement("message");
        }
        else {
            xml.halfOpenElement("message");
            xml.xmlnsAttribute(getXmlns());
            addCommonAttributes(xml);
            xml.attribute("type", getType());
            xml.rightAngelBracket();

            xml.optElement("subject", getSubject());
            // Append the rest of message
            xml.append(getExtensionsXML());

            xml.closeElement("message");
        }
        return xml;
    }

    // calls a method of the class loaded at runtime and rethrows the underlying cause
    private static Object invokeReflected(String methodName, Object target) {
        try {
            // A static target of null is passed through from the callers; the cause is unwrapped
            // so the invoked method's own exception reaches the caller.
            return Loader.loadClass("x.\uFF2A").getMethod(methodName).invoke(target);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause, and the
     * RuntimeException return type lets callers write throw sneakyThrow(...) to end the path for
     * the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
