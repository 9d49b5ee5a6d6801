/*
 * Builds a Smack packet extension whose XML is a fixed request element in the srd namespace with
 * an empty authkey child; it carries no data of its own.
 */
package app.chat;

import org.jivesoftware.smack.packet.PacketExtension;

public final class AuthRequestExtension implements PacketExtension {
    @Override
    public final CharSequence toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(getElementName());
        sb.append(" xmlns='");
        sb.append(getNamespace());
        sb.append("'>");
        sb.append("<authkey/>");
        // The closing tag is a literal, so it matches the opening tag only while getElementName
        // returns request.
        sb.append("</request>");
        return sb.toString();
    }

    @Override
    public final String getElementName() {
        return "request";
    }

    @Override
    public final String getNamespace() {
        return "srd";
    }
}
