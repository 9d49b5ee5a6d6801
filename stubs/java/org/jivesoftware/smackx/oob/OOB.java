// Replacement for the jabber:x:oob extension of the old Smack build the app was made with; the
// registry's Smack 4.0.7 has only a provider-less IQ form. Element x, namespace jabber:x:oob.
package org.jivesoftware.smackx.oob;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class OOB implements PacketExtension {
    private final String url;
    private final String desc;

    public OOB(String url, String desc) {
        this.url = url;
        this.desc = desc;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:oob";
    }

    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngelBracket();
        xml.element("url", url).element("desc", desc);
        return xml.closeElement(getElementName());
    }
}
