/*
 * Represents one chat marker whose XML element name is the marker kind; the nested Provider builds
 * it from parsed XML, and toXML writes it back.
 */
package org.jivesoftware.smackx.chatmarkers;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ChatMarkerExtension implements PacketExtension {

	public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

	private ChatMarker chatMarker;
	private String messageID;

    public static class Provider implements PacketExtensionProvider {
    	@Override
    	public PacketExtension parseExtension(XmlPullParser parser) {
    		ChatMarker marker = null;
    		String id = null;
    		try {
    			// The element name picks the kind; an unknown name such as foo throws, and the
    			// catch turns it into received with a null id.
    			marker = ChatMarker.valueOf(parser.getName());
    			// Markable carries no id, so only the other kinds read the id attribute.
    			if (marker != ChatMarker.markable) {
    				id = parser.getAttributeValue(null, "id");
    			}
    		} catch (Exception ex) {
    			marker = ChatMarker.received;
    		}    		
    		return new ChatMarkerExtension(marker, id);
    	}
    }
    
	public ChatMarkerExtension(ChatMarker marker, String messageID) {
		this.chatMarker = marker;
		this.messageID = messageID;
	}

	public ChatMarker getChatMarkerType() {
		return chatMarker;
	}

	public String getMessageID() {
		return messageID;
	}
	
	@Override
	public String getElementName() {
		return chatMarker.name();
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();

		xml.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		// Markable is written without an id; the other kinds include the message id, escaped for
		// XML.
		if (chatMarker == ChatMarker.markable) {
			xml.append("/>");
		} else {
			xml.append(" id=\"").append(StringUtils.escapeForXML(getMessageID())).append("\"/>");	
		}
		
		return xml.toString();
	}
}
